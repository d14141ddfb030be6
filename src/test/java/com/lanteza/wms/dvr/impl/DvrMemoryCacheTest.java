package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrTestEnv;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrMemoryCacheTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aStoredChunkIsReadBackFromTheCache() throws Exception
	{
		DvrTestEnv.Store store = new DvrTestEnv(folder.newFolder(), 0).createStore("cam1.0");
		store.cacheChunksIn(DvrMemoryCache.class.getName());
		Assert.assertTrue(store.startRecording());
		DvrPacketHolder video = DvrTestEnv.holder(9, 1000, 4, 500, 0);
		store.storeChunks(2000, video, 2000, DvrTestEnv.holder(8, 1000, 4, 500, 0), -1, null);

		Assert.assertArrayEquals(DvrPacketHolder.getFirstPacket(video).getData(), store.getDvrChunkByIndex(9, 0).getBytes());
		Assert.assertNull(store.getDvrChunkByIndex(9, 1));
	}
}
