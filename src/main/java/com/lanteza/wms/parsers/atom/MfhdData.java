package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds one sequence number and formats it for display.
 */
public class MfhdData
{
	public int sequence;

	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	public String toString()
	{
		return String.format(Base64.getChars("", 102 + 118),sequence);
	}

}
