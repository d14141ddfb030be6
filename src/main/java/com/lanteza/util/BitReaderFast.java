/*
 * Reads unsigned values bit by bit, most significant bit first, from a window of a byte array. The
 * constructors fix that window through setBuffer. getInt and getLong advance one shared bit
 * cursor, skip moves it, and remaining measures it against the window's end.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private int bitPosition = 0;
	private int bitLimit = 0;
	
	public BitReaderFast(byte[] buffer)
	{
		setBuffer(buffer, 0, buffer.length);
	}

	public BitReaderFast(byte[] buffer, int length)
	{
		setBuffer(buffer, 0, length);
	}
	
	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		setBuffer(buffer, offset, length);
	}

	private final void setBuffer(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		// The limit is counted in bits, so a length of 3 bytes gives 24 readable bits.
		this.bitLimit = length << 3;
	}

	public int remaining()
	{
		int l = this.bitLimit - this.bitPosition;
		if (l < 0)
			l = 0;
		return l;
	}
	
	public void skip(int count)
	{
		bitPosition += count;
		if (bitPosition > bitLimit)
			bitPosition = bitLimit;
	}
	
	public int getInt(int bitCnt)
	{
		return getInt(bitCnt, false);
	}

	public int peekInt(int bitCnt)
	{
		return getInt(bitCnt, true);
	}

	public int getInt(int bitCnt, boolean peek)
	{
		int r = 0;
		
		int p = bitPosition;

		for (int i = 0; i < bitCnt; i++)
		{
			// Reading past the limit stops early, leaving fewer bits right-aligned in the result.
			if (bitPosition >= bitLimit)
				break;
		
			r <<= 1;
			// The byte is bitPosition/8 past offset, and its bits are taken from the top down, so
			// for buffer {0xA0} getInt(3) reads 1, 0, 1 and returns 5.
			r = r | ((buffer[offset+(bitPosition / 8)] >> (7-(bitPosition % 8))) & 0x01);
			
			bitPosition++;
		}
		
		if (peek)
			bitPosition = p;

		return r;
	}

	public long getLong(int bitCnt)
	{
		return getLong(bitCnt, false);
	}

	public long peekLong(int bitCnt)
	{
		return getLong(bitCnt, true);
	}

	public long getLong(int bitCnt, boolean peek)
	{
		long r = 0;
		
		int p = bitPosition;

		for (int i = 0; i < bitCnt; i++)
		{
			if (bitPosition >= bitLimit)
				break;
		
			r <<= 1;
			r = r | ((buffer[offset+(bitPosition / 8)] >> (7-(bitPosition % 8))) & 0x01);
			
			bitPosition++;
		}
		
		if (peek)
			bitPosition = p;

		return r;
	}

}
