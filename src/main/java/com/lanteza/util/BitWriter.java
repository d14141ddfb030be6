package com.lanteza.util;

public class BitWriter
{
	private byte[] buffer;
	private int bitPosition = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low bitCnt bits of value, most significant first. Each target bit is cleared
	 * before it is set, so existing bytes can be overwritten. Running past the array throws.
	 */
	public void putInt(int bitCnt, int value)
	{
		for (int i = bitCnt - 1; i >= 0; i--)
		{
			int index = bitPosition >> 3;
			int shift = 7 - (bitPosition & 7);
			buffer[index] = (byte)((buffer[index] & ~(1 << shift)) | (((value >> i) & 1) << shift));
			bitPosition++;
		}
	}
}
