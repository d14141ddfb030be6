package com.lanteza.wms.stream.live;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class LivePlayerTest
{
	private StreamTestEnv env = new StreamTestEnv();
	private Client client = new Client(env.vhost, 1);
	private IMediaStream play;

	public LivePlayerTest()
	{
		env.addStreamType("liveplay", MediaStreamDisconnected.class, MediaStreamLivePlay.class);
		client.setAppInstance(env.appInstance);
		client.setStreamType("liveplay");
		play = env.streams.getStream(client, 1, true);
		client.addPlayStreams(play);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("cam1");
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	private int play(ByteArrayOutputStream out)
	{
		return play.getPlayer().play(out, play.getRespAMFAudioObj(), play.getRespAMFVideoObj(), play.getRespAMFDataObj(), new long[8]);
	}

	private static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		return -1;
	}

	private PacketStream source()
	{
		PacketStream source = new PacketStream();
		source.init(env.streams, 2, null);
		source.setName("cam1");
		return source;
	}

	@Test
	public void publishedPacketsReachThePlayer()
	{
		PacketStream source = source();
		source.add(9, 0, 0x12, 11, 12, 13);
		source.add(8, 10, 0x2F, 21, 22);
		source.add(9, 40, 0x22, 31, 32, 33);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = play(out);
		byte[] sent = out.toByteArray();
		Assert.assertEquals(sent.length, len);
		int key = indexOf(sent, new byte[]{0x12, 11, 12, 13});
		int audio = indexOf(sent, new byte[]{0x2F, 21, 22});
		int inter = indexOf(sent, new byte[]{0x22, 31, 32, 33});
		Assert.assertTrue(key > 0 && key < audio && audio < inter);

		ByteArrayOutputStream none = new ByteArrayOutputStream();
		Assert.assertEquals(0, play(none));
		Assert.assertEquals(0, none.size());

		source.add(9, 80, 0x22, 41, 42);
		ByteArrayOutputStream next = new ByteArrayOutputStream();
		int nextLen = play(next);
		Assert.assertEquals(next.size(), nextLen);
		Assert.assertTrue(indexOf(next.toByteArray(), new byte[]{0x22, 41, 42}) >= 0);
		Assert.assertEquals(-1, indexOf(next.toByteArray(), new byte[]{0x22, 31, 32, 33}));
	}

	@Test
	public void videoStartsOnAKeyFrame()
	{
		PacketStream source = source();
		source.add(9, 0, 0x22, 1, 2, 3);
		source.add(9, 40, 0x12, 4, 5, 6);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play(out);
		Assert.assertEquals(-1, indexOf(out.toByteArray(), new byte[]{0x22, 1, 2, 3}));
		Assert.assertTrue(indexOf(out.toByteArray(), new byte[]{0x12, 4, 5, 6}) > 0);
	}

	@Test
	public void missingStreamIsReportedOnce()
	{
		client.setIsConnected(true);
		Assert.assertFalse(play.getPlayer().play());
		Assert.assertTrue(client.getRespFunctions().isPending());
		client.getRespFunctions().clear();
		Assert.assertFalse(play.getPlayer().play());
		Assert.assertFalse(client.getRespFunctions().isPending());
		Assert.assertEquals(0, play(new ByteArrayOutputStream()));

		source();
		Assert.assertTrue(play.getPlayer().play());
	}

	@Test
	public void switchToAStreamWithoutMetadataProviderPlaysItsPackets()
	{
		PacketStream source = source();
		source.add(9, 0, 0x12, 1, 2, 3);
		play(new ByteArrayOutputStream());

		PacketStream target = new PacketStream();
		target.init(env.streams, 3, null);
		target.setName("cam2");
		target.add(9, 0, 0x12, 4, 5, 6);
		play.getPlayer().switchName("cam2", null, "", "", 0, -1, 1);
		play(new ByteArrayOutputStream());
		target.add(9, 80, 0x12, 7, 8, 9);
		source.add(9, 40, 0x22, 10, 11);
		play(new ByteArrayOutputStream());
		source.add(9, 80, 0x22, 12, 13);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play(out);
		Assert.assertTrue(indexOf(out.toByteArray(), new byte[]{0x12, 7, 8, 9}) > 0);
	}
}
