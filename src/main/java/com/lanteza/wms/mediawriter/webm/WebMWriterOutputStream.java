package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

/**
 * Growable byte buffer. The position may move back to patch earlier bytes, and size is the highest
 * position reached.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;
	private int size = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		// Size never shrinks, so seeking back to patch a field keeps the bytes after it.
		size = Math.max(size, position);
	}

	private void ensure(int capacity)
	{
		// Grows to at least double, so many small writes stay cheap overall.
		if (capacity > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		setPosition(position + len);
	}

	// big endian value in the given number of bytes
	public void write(long value, int bytes)
	{
		ensure(position + bytes);
		for (int i = bytes - 1; i >= 0; i--)
			buffer[position++] = (byte)(value >>> (8 * i));
		size = Math.max(size, position);
	}

	// the written bytes: a copy of exactly that length, or the internal buffer
	public byte[] getBuffer(boolean copy)
	{
		return copy ? Arrays.copyOf(buffer, size) : buffer;
	}
}
