package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.impl.DvrMemoryCache;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The origin's chunk streamer collecting raw chunks for an edge. The request that asks for them carries its query
 * in a header of hidden name, so the test begins at the collecting behind it.
 */
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachRawChunkBlockCarriesItsChunkType() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		DvrTestEnv.Store store = env.createStore("cam1.0");
		store.cacheChunksIn(DvrMemoryCache.class.getName());
		Assert.assertTrue(store.startRecording());
		// Each round stores one type 9 and one type 8 chunk, both 2000 long and starting at 1000 +
		// i * 2000. That gives chunks at 1000 and 3000.
		for (int i = 0; i < 2; i++)
			store.storeChunks(2000, DvrTestEnv.holder(9, 1000 + i * 2000, 4, 500, 0), 2000, DvrTestEnv.holder(8, 1000 + i * 2000, 4, 500, 0), -1, null);

		// collectChunks is private. The parameter types must match its declaration exactly, or
		// getDeclaredMethod throws NoSuchMethodException.
		Method collect = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collect.setAccessible(true);
		DvrRawChunksHolder holder = (DvrRawChunksHolder)collect.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), env.manager, "cam1.0", new ArrayList<Integer>(Arrays.asList(8, 9)), 0, 1);

		List<String> blocks = new ArrayList<String>();
		for (DvrRawChunkBlock block : holder.getBlockList())
			blocks.add(block.getType() + "/" + block.getIndex());
		// Blocks are grouped by index, and within an index they follow the order of the requested
		// type list (8 before 9), not the order they were stored.
		Assert.assertEquals(Arrays.asList("8/0", "9/0", "8/1", "9/1"), blocks);
	}
}
