package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds a duration and a start time; toString prints the start time before the duration.
 */
public class UUIDDurationData
{

	public long duration;
	public long startTime;

	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(Base64.getChars("", 60 - -56),startTime,duration);
	}

}
