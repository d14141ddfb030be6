package com.lanteza.util;

import org.junit.Assert;
import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void bigAndLittleEndianFields()
	{
		byte[] data = {(byte)0xff, 0x01, 0x02, 0x03, (byte)0x84};
		// Bytes 1 to 3 read big-endian give 0x010203. The true flag reads the same bytes
		// little-endian.
		Assert.assertEquals(0x010203, BufferUtils.byteArrayToInt(data, 1, 3));
		Assert.assertEquals(0x030201, BufferUtils.byteArrayToInt(data, 1, 3, true));
		// Without a length, 4 bytes are read; 0x84 stays unsigned in the low byte.
		Assert.assertEquals(0x01020384, BufferUtils.byteArrayToInt(data, 1));
		// Five bytes fill a long, and the 0xff on top is not sign-extended.
		Assert.assertEquals(0xff01020384L, BufferUtils.byteArrayToLong(data, 0, 5));

		byte[] out = new byte[6];
		BufferUtils.intToByteArray(0x11223344, out, 1, 4, true);
		Assert.assertArrayEquals(new byte[]{0, 0x44, 0x33, 0x22, 0x11, 0}, out);
		// longToByteArray is big-endian: the top bit lands in byte 0 and the low bit in byte 7.
		Assert.assertArrayEquals(new byte[]{(byte)0x80, 0, 0, 0, 0, 0, 0, 1}, BufferUtils.longToByteArray(0x8000000000000001L));
		Assert.assertEquals(0x8000000000000001L, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(0x8000000000000001L)));
	}

	@Test
	public void hexStrings()
	{
		byte[] data = {0x00, 0x0f, (byte)0xa0, (byte)0xff};
		Assert.assertEquals("000fa0ff", BufferUtils.encodeHexString(data));
		Assert.assertEquals("0fa0", BufferUtils.encodeHexString(data, 1, 2));
		Assert.assertArrayEquals(data, BufferUtils.decodeHexString("000FA0ff"));
		// an odd count of digits has a leading zero digit, as BigInteger.toString(16) gives
		Assert.assertArrayEquals(new byte[]{0x0a, (byte)0xbc}, BufferUtils.decodeHexString("abc"));
	}
}
