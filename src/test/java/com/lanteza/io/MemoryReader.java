package com.lanteza.io;

import java.io.IOException;

// a reader over bytes in memory, with a count of the reads that reach it
public class MemoryReader extends RandomAccessReaderBase
{
	private final byte[] data;
	public int reads = 0;

	public MemoryReader(byte[] data)
	{
		this.data = data;
	}

	/**
	 * pos comes from the base class. Returns -1 once pos reaches the end, and also when len is 0.
	 */
	public int read(byte[] buffer, int offset, int len)
	{
		// Counted before the end check, so calls that hit the end also count.
		reads++;
		int count = (int)Math.min(len, data.length - pos);
		if (count <= 0)
			return -1;
		System.arraycopy(data, (int)pos, buffer, offset, count);
		pos += count;
		return count;
	}

	public void open() throws IOException
	{
	}

	public void close() throws IOException
	{
	}

	public boolean isOpen()
	{
		return true;
	}

	public boolean exists()
	{
		return true;
	}

	public long length()
	{
		return data.length;
	}

	public long lastModified()
	{
		return 0;
	}
}
