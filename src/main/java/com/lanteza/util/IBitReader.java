package com.lanteza.util;

/**
 * Bit-level reader where counts and widths are given in bits.
 */
public interface IBitReader
{
	public int remaining();

	public void skip(int count);

	public int getInt(int bitCnt);

	public int peekInt(int bitCnt);
}
