package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;

public class AMF3UtilsTest
{
	private static byte[] write(int value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AMF3Utils.serializeInt(new DataOutputStream(bytes), value);
		return bytes.toByteArray();
	}

	@Test
	public void variableLengthIntegerAtEachLengthBoundary() throws Exception
	{
		// Each pair sits on either side of a length step. The first three bytes carry 7 bits each
		// and the fourth carries all 8, so 29 bits at most.
		int[] values = {0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0xfffffff, 0x1fffffff};
		int[] lengths = {1, 1, 2, 2, 3, 3, 4, 4, 4};
		for (int i = 0; i < values.length; i++)
		{
			byte[] bytes = write(values[i]);
			Assert.assertEquals("length of " + values[i], lengths[i], bytes.length);
			Assert.assertEquals(values[i], AMF3Utils.deserializeInt(ByteBuffer.wrap(bytes)));
		}
		// 0x80 needs two bytes: the high 7 bits (1) with the continue bit give 0x81, then 0x00.
		Assert.assertArrayEquals(new byte[]{(byte)0x81, 0x00}, write(0x80));
		// 0x200000 is 1 << 21. The first three bytes hold bits 28..8 with continue bits (0x80,
		// 0xc0, 0x80), and the fourth byte is 0x00.
		Assert.assertArrayEquals(new byte[]{(byte)0x80, (byte)0xc0, (byte)0x80, 0x00}, write(0x200000));
	}
}
