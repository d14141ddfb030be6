package com.lanteza.wms.mediareader.h264;

// one sample of a read ahead block: its file location and size, and once read, its place in the block buffer
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	int boffset = 0;
	byte[] buffer = null;
	/**
	 * Set by the read thread when boffset is at or past the request's trigger offset; the reader
	 * then schedules the next block.
	 */
	boolean isAfterTrigger = false;
	private long sampleDesc = 0;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * Shallow copy: the clone shares buffer with the original, so callers replace the buffer field
	 * rather than write into it.
	 */
	@Override
	public H264ReadAheadPacket clone()
	{
		try
		{
			return (H264ReadAheadPacket)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
