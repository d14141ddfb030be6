package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

/**
 * Holds a version and raw bytes; toString needs non-null data, shown as its length and a one-line
 * dump.
 */
public class SdtpData
{
	public int version = -1;
	public byte[] data;

	public SdtpData(int version,byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.getChars("warw2)|1)i.a*4v3.53d", 184 / 37),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n",""));
	}
}
