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
		// The count that play returns must equal the bytes actually written to out.
		int written = player.play(out, new AMFObj(3, 0), new AMFObj(4, 0), new AMFObj(5, 0), new long[4]);

		Assert.assertTrue(out.size() > 0);
		Assert.assertEquals(out.size(), written);
	}
}
