package com.lanteza.wms.dvr;

public class DvrTimeMapper
{
	private long dvrTime;
	/**
	 * A negative packet time means no packet has been anchored yet.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	// the next packet time handed in is mapped to this DVR time
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// The first packet seen after a reset maps exactly to dvrTime, and later packets keep
		// their offset from it. For example, dvrTime 1000 with first packet 5000 gives 1000, and
		// packet 5040 then gives 1040.
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
