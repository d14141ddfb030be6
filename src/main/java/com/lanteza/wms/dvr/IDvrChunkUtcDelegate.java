package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore streamStore);
	public long determineUtcTime(long utcTimecode, long aUtcTimecode, long aUtcTime, AMFPacket aFirstPacket, long vUtcTimecode, long vUtcTime, AMFPacket vFirstPacket);
}
