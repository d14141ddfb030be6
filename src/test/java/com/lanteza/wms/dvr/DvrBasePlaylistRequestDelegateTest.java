package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DvrBasePlaylistRequestDelegateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Adds back-to-back 2000 ms chunk entries of one type at the given DVR starts, indexed from 0.
	 */
	private static void record(IDvrStreamStore store, int type, long... starts)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < starts.length; i++)
			entries.add(new DvrManifestChunkEntry(type, i, starts[i], starts[i] + 2000, 50000 + starts[i], 0, null));
		store.addManifestEntries(entries);
	}

	@Test
	public void theDefaultPlaylistStartsWhereTheRecordingStarts() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		IDvrStreamStore av = env.createStore("cam1.0");
		// Type 8 starts at 0 and type 9 at 2000. The default start is the latest first start
		// across types, 2000: the first time every type has content.
		record(av, 8, 0, 2000, 4000);
		record(av, 9, 2000, 4000);
		IDvrStreamStore audio = env.createStore("cam1.1");
		record(audio, 8, 3000, 5000);

		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		// A request with no parameters uses DVR time, is live, and starts at the default.
		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, av, new HashMap<String, String>());
		Assert.assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, request.getTimeScale());
		Assert.assertEquals(2000, request.getPlaylistStart());
		Assert.assertTrue(request.isLiveRequest());
		Assert.assertEquals(3000, delegate.getDvrPlaylistRequest(null, audio, null).getPlaylistStart());

		// for several stores: where all of them have content
		Assert.assertEquals(3000, delegate.getDvrPlaylistRequest(null, Arrays.asList(av, audio), null).getPlaylistStart());

		// an empty store or none: from the beginning
		Assert.assertEquals(0, delegate.getDvrPlaylistRequest(null, env.createStore("cam1.2"), null).getPlaylistStart());
		// A null store is accepted and starts at 0.
		Assert.assertEquals(0, delegate.getDvrPlaylistRequest(null, (IDvrStreamStore)null, null).getPlaylistStart());

		// the start/duration delegate takes the same default when the request names no start or duration
		DvrPlaylistRequest startDuration = new DvrStartDurationPlaylistRequestDelegate().getDvrPlaylistRequest(null, av, new HashMap<String, String>());
		Assert.assertEquals(2000, startDuration.getPlaylistStart());
		Assert.assertTrue(startDuration.isLiveRequest());
	}
}
