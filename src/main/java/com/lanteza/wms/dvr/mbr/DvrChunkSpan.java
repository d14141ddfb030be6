package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex = 0;
	public long endIndex = 0;
	public long duration = 0;

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies only the three time codes. The indexes and duration start at 0 for the caller to fill
	 * in.
	 */
	public static DvrChunkSpan create(TimeMapRecord record)
	{
		return new DvrChunkSpan(0, 0, 0, record.dvrTime, record.packetTimecode, record.utcTimecode);
	}

	/**
	 * DVR_TIME, and any scale not matched here, yields dvrTime.
	 */
	public long getStartTime(IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcTimecode;
		return dvrTime;
	}
}
