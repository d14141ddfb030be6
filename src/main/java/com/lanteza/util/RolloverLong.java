package com.lanteza.util;

/**
 * Extends a counter that wraps at the given bit width into an unwrapped long by taking the shorter
 * step to each new reading.
 */
public class RolloverLong
{
	private long mask;
	private long value = 0;
	private boolean isSet = false;

	/**
	 * bits must be 1..63; at 64 the shift count wraps to 0 and the mask becomes 0.
	 */
	public RolloverLong(int bits)
	{
		this.mask = (1L << bits) - 1;
	}

	public void set(long newValue)
	{
		newValue &= mask;
		// The first reading is taken as is; later readings move value by a signed delta.
		if (!isSet)
			value = newValue;
		else
		{
			// Delta modulo 2^bits, then mapped into -2^(bits-1)..2^(bits-1)-1. With bits 8 and
			// value 250, set(4) gives delta 10 and value 260; a later set(250) gives delta -10 and
			// value 250.
			long delta = (newValue - (value & mask)) & mask;
			if (delta > (mask >> 1))
				delta -= mask + 1;
			value += delta;
		}
		isSet = true;
	}

	/**
	 * Stores the full value without masking; later set calls continue from it.
	 */
	public void setAbs(long newValue)
	{
		value = newValue;
		isSet = true;
	}

	public long get()
	{
		return value;
	}
}
