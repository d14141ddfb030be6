package com.lanteza.util;

import org.junit.Assert;
import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodeAndDecode()
	{
		Assert.assertEquals("Zm9vYmFy", Base64.encodeBytes("foobar".getBytes()));
		// Offset 1, length 4 encodes just "foob". Four bytes need two padding characters, giving 8
		// characters.
		Assert.assertEquals("Zm9vYg==", Base64.encodeBytes("xfoobx".getBytes(), 1, 4, Base64.DONT_BREAK_LINES));
		Assert.assertArrayEquals("foob".getBytes(), Base64.decode("Zm9vYg=="));
	}

	@Test
	public void longDataIsBrokenInto76CharacterLinesUnlessAsked()
	{
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 13);
		String lines = Base64.encodeBytes(data);
		// Lines of 76 characters put the first newline at index 76, and decode skips the line
		// breaks.
		Assert.assertEquals(76, lines.indexOf('\n'));
		Assert.assertArrayEquals(data, Base64.decode(lines));
		String oneLine = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
		Assert.assertEquals(-1, oneLine.indexOf('\n'));
		Assert.assertEquals(lines.replace("\n", ""), oneLine);
		Assert.assertArrayEquals(data, Base64.decode(oneLine));
	}
}
