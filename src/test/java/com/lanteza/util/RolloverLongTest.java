package com.lanteza.util;

import org.junit.Assert;
import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void thirtyTwoBitTimestampCarriesOnPastTheWrap()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xfffff000L);
		Assert.assertEquals(0xfffff000L, timestamp.get());
		timestamp.set(0x00000800L);
		// A small value after one near the top counts as one wrap: 0x800 becomes 0x100000800.
		Assert.assertEquals(0x100000800L, timestamp.get());
		// a packet a little late, from before the wrap, goes back
		timestamp.set(0xffffff00L);
		Assert.assertEquals(0xffffff00L, timestamp.get());
		timestamp.set(0x00001000L);
		// After the late packet, the next value is placed in the same wrap again.
		Assert.assertEquals(0x100001000L, timestamp.get());
	}
}
