package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

// growable in-memory buffer to build boxes: sizes are patched in once a box is written
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// At least 16 bytes, so the doubling in ensureCapacity never starts from 0.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensureCapacity(int needed)
	{
		// Growing to at least twice the size keeps many small writes at amortised linear copying.
		// A single large write gets exactly what it needs.
		if (needed > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		// length marks the highest byte written; toArray returns exactly that many.
		length = Math.max(length, position);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public long getFilePointer()
	{
		return position;
	}

	// writes the size of the box that starts at atomPos and ends at the current position into its first 4 bytes
	public void writeAtomSize(long atomPos)
	{
		// The 4 bytes at atomPos must already have been written as a placeholder. The size
		// includes them: a box begun at 8 with the position now at 40 gets 32, stored big-endian
		// as 00 00 00 20.
		int pos = (int)atomPos;
		int size = position - pos;
		buffer[pos] = (byte)(size >> 24);
		buffer[pos + 1] = (byte)(size >> 16);
		buffer[pos + 2] = (byte)(size >> 8);
		buffer[pos + 3] = (byte)size;
	}

	public byte[] toArray()
	{
		// A copy, so later writes do not change an array already handed out.
		return Arrays.copyOf(buffer, length);
	}

	public void close()
	{
		// nothing to release: the bytes stay readable through toArray()
	}
}
