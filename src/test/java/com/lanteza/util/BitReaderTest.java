package com.lanteza.util;

import org.junit.Assert;
import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void writtenFieldsReadBack()
	{
		// the AAC LATM stream mux config as the MPEG4 LATM packetizer writes it: AAC LC, 44.1 kHz, stereo
		byte[] config = new byte[6];
		BitWriter writer = new BitWriter(config);
		// Each pair is {bit width, value}. The widths sum to 48 bits, filling the 6 bytes exactly.
		int[][] fields = {{1, 0}, {1, 1}, {6, 0}, {4, 0}, {3, 0}, {5, 2}, {4, 4}, {4, 2}, {3, 0}, {1, 0}, {1, 0}, {1, 0}, {8, 0xff}, {6, 0}};
		for (int[] field : fields)
			writer.putInt(field[0], field[1]);
		Assert.assertEquals("400024203fc0", BufferUtils.encodeHexString(config));

		BitReader reader = new BitReader(config);
		for (int[] field : fields)
			Assert.assertEquals(field[1], reader.getInt(field[0]));
		// count is in bits: 6 bytes are 48 bits.
		Assert.assertEquals(48, reader.count());
	}

	@Test
	public void signedFields()
	{
		byte[] data = new byte[2];
		BitWriter writer = new BitWriter(data);
		// -3 in 5 bits is 11101; getIntSigned must sign-extend it back to -3.
		writer.putInt(5, -3);
		writer.putInt(1, 1);
		writer.putInt(10, 300);
		BitReader reader = new BitReader(data);
		Assert.assertEquals(-3, reader.getIntSigned(5));
		Assert.assertEquals(1, reader.getBit());
		// 300 is below 512, so the top of its 10 bits is clear and it reads back positive.
		Assert.assertEquals(300, reader.getIntSigned(10));
	}
}
