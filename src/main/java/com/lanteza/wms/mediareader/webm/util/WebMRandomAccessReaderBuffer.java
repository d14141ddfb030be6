package com.lanteza.wms.mediareader.webm.util;

/**
 * Read cursor over data[start, end). Positions are relative to start, and end is clamped to the
 * array length.
 */
public class WebMRandomAccessReaderBuffer
{
	private final byte[] data;
	private final int start;
	private final int end;
	private int position;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		this.end = Math.min(end, data.length);
		this.position = start;
	}

	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		// Clamped to end only. A negative pos is not guarded.
		position = (int)Math.min(start + pos, end);
	}

	public long length()
	{
		return end - start;
	}

	public int read()
	{
		// Returns -1 at the end instead of throwing.
		return position < end ? data[position++] & 0xff : -1;
	}

	public int read(byte[] buf, int offset, int len)
	{
		// Copies fewer bytes near the end and returns the count actually read.
		len = Math.min(len, end - position);
		System.arraycopy(data, position, buf, offset, len);
		position += len;
		return len;
	}
}
