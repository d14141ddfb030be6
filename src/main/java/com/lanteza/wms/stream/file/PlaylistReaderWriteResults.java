package com.lanteza.wms.stream.file;

/**
 * What a reader wrote in one pass.
 */
public class PlaylistReaderWriteResults
{
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;

	public void reset()
	{
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
	}

	/**
	 * The first timecode of a pass also becomes firstTC; later calls only move lastTC until reset.
	 * A negative first value leaves firstTC open, so the next call sets it.
	 */
	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
