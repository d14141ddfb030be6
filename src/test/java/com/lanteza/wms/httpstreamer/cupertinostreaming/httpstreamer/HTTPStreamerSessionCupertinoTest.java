package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/**
 * VOD indexes of an HLS session. The media reader is looked up under the stream extension plus a hidden suffix and
 * opens files through a hidden reader class, so the indexes stay empty: the job is followed up to there.
 */
public class HTTPStreamerSessionCupertinoTest
{
	private StreamTestEnv env = new StreamTestEnv();
	private HTTPStreamerApplicationContextCupertinoStreamer appCtx;
	private RecordingVODListener listener = new RecordingVODListener();
	private HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();

	@Before
	public void setUp()
	{
		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		env.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("cupertinostreaming", item);
		appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)env.appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);
		// Added before any index exists, so the listener sees every step from create on.
		appCtx.addVODActionListener(listener);
		session.setAppInstance(env.appInstance);
		session.setSessionId("7");
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void indexesAreCreatedInOrderCachedPerRequestAndClosedWithTheSession()
	{
		// A new index runs create, init, open and index in that order. It holds no items because
		// no reader opens the file.
		IHTTPStreamerCupertinoIndex index = session.getIndex(appCtx, session, "sample.mp4", "mp4", "sample.mp4", 0, -1);
		Assert.assertTrue(index instanceof HTTPStreamerCupertinoIndexFile);
		Assert.assertEquals(Arrays.asList("create:sample.mp4:sample.mp4", "init", "open", "index"), listener.events);
		for (IHTTPStreamerCupertinoIndex notified : listener.indexes)
			Assert.assertSame(index, notified);
		Assert.assertSame(appCtx, index.getApplicationContext());
		Assert.assertSame(session, index.getHttpStreamerSession());
		Assert.assertEquals(0, index.getIndexCount());

		// The same arguments reuse the cached index and notify nothing more.
		Assert.assertSame(index, session.getIndex(appCtx, session, "sample.mp4", "mp4", "sample.mp4", 0, -1));
		Assert.assertEquals(4, listener.events.size());
		// A different play start and duration make a separate index.
		IHTTPStreamerCupertinoIndex clip = session.getIndex(appCtx, session, "sample.mp4", "mp4", "sample.mp4", 5000, 10000);
		Assert.assertNotSame(index, clip);
		Assert.assertEquals(5000, clip.getPlayStart());
		Assert.assertEquals(10000, clip.getPlayDuration());

		listener.events.clear();
		listener.indexes.clear();
		session.shutdown();
		// Shutdown destroys each cached index once.
		Assert.assertEquals(Arrays.asList("destroy", "destroy"), listener.events);
		Assert.assertTrue(listener.indexes.contains(index) && listener.indexes.contains(clip));
		// After shutdown the cache is empty, so the same request builds a new index.
		Assert.assertNotSame(index, session.getIndex(appCtx, session, "sample.mp4", "mp4", "sample.mp4", 0, -1));
	}

	// a file that cannot be indexed does not exist, and its trial index is closed again
	@Test
	public void doesFileExistClosesItsTrialIndex()
	{
		Assert.assertFalse(HTTPStreamerSessionCupertino.doesFileExist(appCtx, "missing.mp4", "mp4", "missing.mp4", session));
		// The trial index goes through the whole chain before it is destroyed.
		Assert.assertEquals(Arrays.asList("create:missing.mp4:missing.mp4", "init", "open", "index", "destroy"), listener.events);
	}
}
