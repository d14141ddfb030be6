package com.lanteza.wms.httpstreamer.dvrrepeater;

import org.junit.Assert;
import org.junit.Test;

/**
 * DVR repeater holders as the origin's player sends them (without a repeater key) and the edge's receiver reads them.
 */
public class DvrRepeaterHolderTest
{
	private static byte[] bytes(DvrRepeaterHolderSerialized serialized)
	{
		// Only the header window is copied. A start holder serializes with no data, so its header
		// is the whole message.
		byte[] bytes = new byte[serialized.getHlen()];
		System.arraycopy(serialized.getHeader(), serialized.getHoffset(), bytes, 0, bytes.length);
		return bytes;
	}

	@Test
	public void holdersTravelFromOriginToEdge()
	{
		DvrRepeaterHolder start = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_START, 12, "cam1_0");
		DvrRepeaterHolderSerialized serialized = start.serialize(null);
		Assert.assertEquals(9, serialized.getType());
		Assert.assertNull(serialized.getData());
		byte[] bytes = bytes(serialized);
		// A holder serialized with a null key must not look encrypted, or deserialize would not
		// read it as plain.
		Assert.assertFalse(DvrRepeaterHolder.sniffForEncryption(bytes, 0, bytes.length));
		DvrRepeaterHolder read = DvrRepeaterHolder.deserialize(bytes, 0, bytes.length);
		Assert.assertEquals(DvrRepeaterHolder.REPEATER_START, read.getRepeaterType());
		Assert.assertEquals(12, read.getSequence());
		Assert.assertEquals("cam1_0", read.getVersionedStreamName());

		bytes = bytes(DvrRepeaterHolder.createRepeaterMessage(13, "hello").serialize(""));
		// A message holder keeps its text and its sequence across the round trip.
		read = DvrRepeaterHolder.deserialize(bytes, 0, bytes.length);
		Assert.assertEquals("hello", read.getRepeaterMessage());
		Assert.assertEquals(13, read.getSequence());

		// a payload longer than the buffer gives an empty holder
		Assert.assertEquals(0, DvrRepeaterHolder.deserialize(bytes, 0, bytes.length - 3).getRepeaterType());
	}
}
