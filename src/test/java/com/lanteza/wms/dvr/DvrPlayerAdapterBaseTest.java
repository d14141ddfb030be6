package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;

/**
 * The playlist arithmetic the HTTP players share, on a recording store.
 */
public class DvrPlayerAdapterBaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stores 2000 ms video and audio chunks at packet times 1000, 3000, and so on. The live time
	 * is the start of the last chunk: 8 chunks give 7 × 2000 = 14000.
	 */
	private DvrTestEnv.Store recordingStore(int windowSeconds, int chunks) throws Exception
	{
		DvrTestEnv.Store store = new DvrTestEnv(folder.newFolder(), windowSeconds).createStore("cam1.0");
		Assert.assertTrue(store.startRecording());
		for (int i = 0; i < chunks; i++)
			store.storeChunks(2000, DvrTestEnv.holder(9, 1000 + i * 2000, 4, 500, 0), 2000, DvrTestEnv.holder(8, 1000 + i * 2000, 4, 500, 0), -1, null);
		return store;
	}

	@Test
	public void aWindowStartsItsLengthBeforeTheLiveTime() throws Exception
	{
		// 2 s chunks up to the live time 14000, a 6 s window: play starts at 8000
		DvrTestEnv.Store store = recordingStore(6, 8);
		Assert.assertEquals(14000, store.getPurgeController().getCurrentTime());
		// The start is the live time minus the window: 14000 − 6 × 1000 = 8000.
		Assert.assertEquals(8000, new DvrPlayerAdapterCupertino().determineDvrStartTime(9, 0, store));
	}

	@Test
	public void oneEntryLastsItsDuration() throws Exception
	{
		DvrTestEnv.Store store = recordingStore(0, 1);
		DvrManifestEntry entry = store.getManifest().getRecordedEntries(9).get(0);
		Assert.assertEquals(2000, new DvrPlayerAdapterCupertino().calculateDuration(Arrays.asList(new DvrMbrShiftedEntry(store, entry, 0, 0, 2000))));
	}
}
