package com.lanteza.util;

public class BitReader extends BitReaderFast
{
	private int bitLength = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		super(buffer, offset, length);
		// Length of the window in bits: 10 bytes gives 80 bits.
		this.bitLength = length << 3;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public int getIntSigned(int bitCnt)
	{
		int value = getInt(bitCnt);
		// Two's complement of the field: 3 bits 101 is 5, so it becomes 5 - 8 = -3. Widths of 0
		// and of 32 or more come back as read.
		if (bitCnt > 0 && bitCnt < 32 && (value & (1 << (bitCnt - 1))) != 0)
			value -= 1 << bitCnt;
		return value;
	}

	/**
	 * Bits consumed so far: total bits minus remaining().
	 */
	public int count()
	{
		return bitLength - remaining();
	}
}
