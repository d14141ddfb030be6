package com.lanteza.wms.stream.publish;

import org.junit.Assert;
import org.junit.Test;

// Stream.createInstance stops at the publisher's hidden default stream type, so the playlist runs without a publisher
public class StreamTest
{
	private static int waitForItem(Stream stream, int notIndex) throws Exception
	{
		long end = System.currentTimeMillis() + 2000;
		PlaylistItem item = stream.getCurrentItem();
		while ((item == null || item.getIndex() == notIndex) && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
			item = stream.getCurrentItem();
		}
		return item == null ? -1 : item.getIndex();
	}

	@Test
	public void previousWrapsByCount() throws Exception
	{
		Stream stream = new Stream();
		stream.setPollingInterval(5);
		for (int i = 0; i < 5; i++)
			stream.play("live" + i, -2, -1, i == 0);
		Assert.assertEquals(0, waitForItem(stream, -1));
		stream.play(1);
		Assert.assertEquals(1, waitForItem(stream, 0));
		stream.previous(3);
		Assert.assertEquals(3, waitForItem(stream, 1));
		stream.closeAndWait();
	}

	@Test
	public void playingAnIndexOfAnEmptyPlaylistIsIgnored() throws Exception
	{
		Stream stream = new Stream();
		stream.play(0);
		Assert.assertNull(stream.getCurrentItem());
		stream.closeAndWait();
	}
}
