package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test method, so each test gets its own env, and tearDown
	 * closes it.
	 */
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void createStreamBuildsTheTypeWithItsPlayer()
	{
		env.addStreamType("test", MediaStreamDisconnected.class, MediaStreamLivePlay.class).setProperty("p1", "v1");

		IMediaStream stream = MediaStreamFactory.createStream("test", env.streams, 7);

		Assert.assertTrue(stream instanceof MediaStreamDisconnected);
		Assert.assertEquals("test", stream.getStreamType());
		Assert.assertEquals(7, stream.getSrc());
		Assert.assertSame(env.streams, stream.getStreams());
		Assert.assertEquals("v1", stream.getProperties().getPropertyStr("p1"));
		Assert.assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		Assert.assertSame(stream, stream.getPlayer().getParent());
	}

	@Test
	public void createStreamRefusesUnknownTypeAndBadClass()
	{
		// String is not a stream class, so createStream must answer null for it rather than throw.
		env.addStreamType("bad", String.class, null);

		Assert.assertNull(MediaStreamFactory.createStream("nosuchtype", env.streams, 1));
		Assert.assertNull(MediaStreamFactory.createStream("bad", env.streams, 1));
	}

	@Test
	public void setNameRegistersPublishedStreamsOnly()
	{
		MediaStreamDisconnected publish = new MediaStreamDisconnected();
		publish.init(env.streams, 1, null);
		publish.setName("cam1");
		Assert.assertSame(publish, env.streams.getStream("cam1"));

		// Renaming a published stream moves its map entry: the old name is no longer found.
		publish.setName("cam2");
		Assert.assertNull(env.streams.getStream("cam1"));
		Assert.assertSame(publish, env.streams.getStream("cam2"));

		MediaStreamDisconnected play = new MediaStreamDisconnected();
		play.init(env.streams, 2, null);
		// A play stream takes the name without registering, so the publisher stays under cam2.
		play.setPlay(true);
		play.setName("cam2");
		Assert.assertSame(publish, env.streams.getStream("cam2"));
		Assert.assertEquals("cam2", play.getName());
	}

	@Test
	public void streamFileForReadAndWriteLieInTheStorageDir() throws Exception
	{
		File dir = tmp.newFolder("content");
		env.appInstance.setStreamStorageDir(dir.getAbsolutePath());
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.streams, 1, null);
		stream.setName("sample");
		stream.setExt("flv");

		Assert.assertEquals(new File(dir, "sample.flv"), stream.getStreamFileForRead());
		Assert.assertEquals(new File(dir, "sample.flv"), stream.getStreamFileForWrite());
		// A name that already carries the extension is used as given. Otherwise the extension is
		// appended, as for "other".
		Assert.assertEquals(new File(dir, "clip.mp4"), stream.getStreamFileForRead("clip.mp4", "mp4", ""));
		Assert.assertEquals(new File(dir, "other.mp4"), stream.getStreamFileForRead("other", "mp4", ""));
	}

	@Test
	public void getAccessFollowsTheClientsPrefixes()
	{
		Client client = new Client(env.vhost, 1);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.streams, 1, null);

		// A client with no prefixes set gets both read (index 0) and write (index 1).
		boolean[] open = stream.getAccess(client, "any");
		Assert.assertTrue(open[0] && open[1]);

		// Prefixes are comma separated, and the space after the comma is tolerated, since
		// "vod/clip" matches.
		client.setStreamReadAccess("live/, vod/");
		client.setStreamWriteAccess("live/");
		boolean[] vod = stream.getAccess(client, "vod/clip");
		Assert.assertTrue(vod[0]);
		Assert.assertFalse(vod[1]);
		boolean[] other = stream.getAccess(client, "other/clip");
		Assert.assertFalse(other[0]);
		Assert.assertFalse(other[1]);
		boolean[] live = stream.getAccess(null, "x");
		Assert.assertTrue(live[0] && live[1]);
	}

	@Test
	public void controlBytesAreOneRTMPUserControlChunk()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		// The source id 0x01020304 has distinct bytes, so the expected output shows it written
		// most significant byte first.
		stream.init(env.streams, 0x01020304, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Assert.assertEquals(18, stream.sendControlBytes(1, out));

		// 12-byte header on chunk stream 2, with timestamp 0, length 6, message type 4 and stream
		// id 0. The 6-byte body is the event type 1 (the argument) in two bytes, then the stream
		// id. 12 + 6 = 18.
		byte[] expected = new byte[]{
			0x02, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0,
			0, 1, 1, 2, 3, 4};
		Assert.assertArrayEquals(expected, out.toByteArray());
		// With a null output stream nothing is written and 0 is returned.
		Assert.assertEquals(0, stream.sendControlBytes(0, null));
	}

	@Test
	public void sendPlayStartCountsWhatItWrites()
	{
		Client client = new Client(env.vhost, 1);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.streams, 1, null);
		stream.setClient(client);
		stream.setName("cam1");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = stream.sendPlayStart(out, "cam1", true, 0, null);
		Assert.assertEquals(out.size(), len);
		Assert.assertTrue(len > 18);
		Assert.assertEquals(0x02, out.toByteArray()[0]);

		ByteArrayOutputStream switched = new ByteArrayOutputStream();
		// The switch form is shorter than the plain start by more than one 18-byte control chunk.
		int switchLen = stream.sendPlayStart(switched, "cam1", false, true, 0, null);
		Assert.assertEquals(switched.size(), switchLen);
		Assert.assertTrue(switchLen < len - 18);
	}

	/**
	 * Builds "status" plus size - 1 empty objects, so the handler sees params.size() == size. Type
	 * 18 is the AMF0 data message.
	 */
	private static RequestFunction function(int size)
	{
		AMFDataList list = new AMFDataList();
		list.add("status");
		for (int i = 1; i < size; i++)
			list.add(new AMFDataObj());
		byte[] bytes = list.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(18);
		function.setSize(bytes.length);
		function.addData(bytes, 0, bytes.length);
		return function;
	}

	@Test
	public void statusCallbacksGoToTheRegisteredHandler()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		final List<String> calls = new ArrayList<String>();
		// A callback arriving before any handler is registered is dropped and not replayed, so
		// calls has only two entries.
		stream.handleCallback(function(4));
		stream.registerOnStatus((s, f, params) -> calls.add("status:" + params.size()));
		stream.registerOnPlayStatus((s, f, params) -> calls.add("play:" + params.size()));

		stream.handleCallback(function(4));
		stream.handleCallback(function(2));
		Assert.assertEquals(Arrays.asList("status:4", "play:2"), calls);
	}
}
