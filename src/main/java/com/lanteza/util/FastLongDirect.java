package com.lanteza.util;

public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public long get(int index, int field)
	{
		return getValue(index, field);
	}

	/**
	 * Does nothing here, so callers can treat both classes alike.
	 */
	public void generateIndex()
	{
	}
}
