package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayerTest
{
	private StreamTestEnv env = new StreamTestEnv();
	private List<String> sent = new ArrayList<String>();
	private RTPStream rtpStream = new RTPStream(new RTPContext(env.vhost), "s1");
	private IMediaStream play;

	public RTPPlayerTest()
	{
		// A disconnected stream whose player is MediaStreamRTPPlay.
		env.addStreamType("rtpplay", MediaStreamDisconnected.class, MediaStreamRTPPlay.class);
		play = MediaStreamFactory.createStream("rtpplay", env.streams, 1);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("cam1");
		play.setRTPStream(rtpStream);
		rtpStream.setLive(true);
		addTrack("v", 9);
		addTrack("a", 8);
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	private void addTrack(final String id, int type)
	{
		RTPTrack track = new RTPTrack(id);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		// Records the track id, the first byte and args[4] for each packet, returns its size as
		// the bytes sent, and gives 77 for getNextSequence.
		track.setRTPPacketizer((IRTPPacketizer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IRTPPacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleAMFPacket"))
			{
				AMFPacket packet = (AMFPacket)args[3];
				sent.add(id + packet.getFirstByte() + "@" + args[4]);
				return packet.getSize();
			}
			if (method.getName().equals("getNextSequence"))
				return 77;
			return null;
		}));
	}

	private int play()
	{
		// Returns the byte count the packetizers report.
		return play.getPlayer().play(new ByteArrayOutputStream(), null, null, null, new long[8]);
	}

	@Test
	public void livePlayStartsAtTheLastKeyFrame()
	{
		PacketStream source = new PacketStream();
		source.init(env.streams, 2, null);
		source.setName("cam1");
		source.add(9, 0, 0x12, 1);
		source.add(8, 10, 0x2F, 1);
		source.add(9, 40, 0x22, 1);
		source.add(9, 80, 0x12, 1);
		source.add(8, 90, 0x2F, 1, 2);
		source.add(9, 120, 0x22, 1);
		source.add(18, 121, 2, 0);

		// Play starts at the 0x12 frame at 80, and type 18 is not sent. 2 + 3 + 2 = 7 bytes. 0x12
		// = 18, 0x2F = 47, 0x22 = 34.
		Assert.assertEquals(7, play());
		Assert.assertEquals("[v18@80, a47@90, v34@120]", sent.toString());
		// With nothing new in the source, a second play sends nothing.
		Assert.assertEquals(0, play());

		source.add(9, 160, 0x22, 1);
		Assert.assertEquals(2, play());
		Assert.assertEquals("v34@160", sent.get(3));

		// reset(true) makes the next play start again from the last key frame.
		play.getPlayer().reset(true);
		sent.clear();
		play();
		Assert.assertEquals("[v18@80, a47@90, v34@120, v34@160]", sent.toString());
		// The next video sequence is taken from the packetizer's getNextSequence.
		Assert.assertEquals(77, ((MediaStreamRTPPlay)play.getPlayer()).getInternalPlayer().getNextVideoSequence());
	}

	@Test
	public void nothingIsSentWithoutASourceOrRTPStream()
	{
		// First there is no source named cam1, then there is no RTP stream; neither play sends
		// anything.
		Assert.assertEquals(0, play());
		play.setRTPStream(null);
		Assert.assertEquals(0, play());
		Assert.assertTrue(sent.isEmpty());
	}
}
