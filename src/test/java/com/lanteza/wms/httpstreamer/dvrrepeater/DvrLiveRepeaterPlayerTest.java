package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The origin's player that sends a DVR stream's repeater items to an edge over RTMP.
 */
public class DvrLiveRepeaterPlayerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playCountsTheBytesItSends() throws Exception
	{
		final DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		env.manager.setDefaultStreamingStore(env.createStore("cam1.0"));
		env.manager.setLiveStreamPacketizerId(7);

		// the stream map holds the DVR stream manager as the stream's packetizer
		MediaStreamMap streams = new MediaStreamMap(env.appInstance)
		{
			@Override
			public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
			{
				return env.manager;
			}
		};
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streams, 1, null);
		stream.setName("cam1");
		stream.setLiveStreamPacketizer("dvrpacketizer");
		stream.setClient(new Client(env.appInstance.getVHost(), 1));

		DvrLiveRepeaterPlayer player = new DvrLiveRepeaterPlayer();
		player.init(stream, streams);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = player.play(out, new AMFObj(3, 0), new AMFObj(4, 0), new AMFObj(5, 0), new long[4]);

		Assert.assertTrue(out.size() > 0);
		Assert.assertEquals(out.size(), written);
	}

	@Test
	public void timecodesPastTwentyFourBitsGoInTheExtendedTimestamp() throws Exception
	{
		// a 200 byte message five hours into the stream, sent in 128 byte chunks
		long timecode = 5L * 60 * 60 * 1000;
		byte[] data = new byte[200];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, data.length, timecode, 9, new AMFObj(4, 0), new byte[128], 128);

		byte[] sent = out.toByteArray();
		byte[] extended = {(byte)(timecode >> 24), (byte)(timecode >> 16), (byte)(timecode >> 8), (byte)timecode};
		Assert.assertEquals(12 + 4 + 128 + 1 + 4 + 72, sent.length);
		Assert.assertEquals(sent.length, written);
		// full header: the timestamp field holds the marker, the timecode follows the header and each continuation header
		Assert.assertArrayEquals(new byte[] {0x04, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, (byte)200, 9, 1, 0, 0, 0}, Arrays.copyOfRange(sent, 0, 12));
		Assert.assertArrayEquals(extended, Arrays.copyOfRange(sent, 12, 16));
		Assert.assertEquals((byte)0xC4, sent[16 + 128]);
		Assert.assertArrayEquals(extended, Arrays.copyOfRange(sent, 16 + 128 + 1, 16 + 128 + 5));
	}
}
