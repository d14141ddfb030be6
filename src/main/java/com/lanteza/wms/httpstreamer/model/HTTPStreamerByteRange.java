/*
 * Holds a byte range as a start offset and a length, where a negative length (the default -1)
 * means the range runs open-ended.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	@Override
	public String toString()
	{
		String rangeTo = "";
		// The end is inclusive: start 100 with length 50 prints 149 as the end, and an open-ended
		// range prints no end.
		if (rangeLen >= 0)
			rangeTo += rangeStart + rangeLen-1;
		return Base64.getChars("", 33 * 61)+rangeStart+""+rangeTo;
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
