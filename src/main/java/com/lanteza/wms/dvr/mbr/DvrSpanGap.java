/*
 * Describes a span between startTime and endTime, measured on the given time scale, and orders
 * spans by start time only.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Two gaps with equal startTime compare as 0 even if their endTime or time scale differ.
	 */
	public int compareTo(DvrSpanGap o)
	{
		return Long.compare(this.startTime, o.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 49 * 23), this.startTime, this.endTime, this.timeScale);
	}

}
