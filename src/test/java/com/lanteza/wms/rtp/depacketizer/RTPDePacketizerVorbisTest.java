package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerVorbisTest
{
	@Test
	public void trackIsPublishedWithTheVorbisAudioCodec()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 48000);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("vorbis", RTPDePacketizerVorbis.class.getName()));
		dePacketizer.startup(track);

		byte[] packet = RTPTestStream.rtp(0, 0, true, new byte[]{0, 0, 0, 0x10, 1, 2});
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// the packets are written as audio codec 9
		Assert.assertEquals(9, rtpStream.mediaStream.getPublishAudioCodecId());
		Assert.assertEquals(-1, rtpStream.mediaStream.getPublishVideoCodecId());
	}

	@Test
	public void packetsAreTimedByTheTimeSync()
	{
		// the test stream syncs by RTP timecode: time starts at the first packet
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 48000);
		// as RTSP setup leaves a unicast track
		track.setWaitForFirstEnd(false);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("vorbis", RTPDePacketizerVorbis.class.getName()));
		dePacketizer.startup(track);

		for (int i = 0; i < 2; i++)
		{
			byte[] packet = RTPTestStream.rtp(i, 48000 + i * 48000, true, new byte[]{0, 0, 0, 0x10, 1, 2});
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		Assert.assertEquals(2, rtpStream.mediaStream.frames.size());
		Assert.assertEquals(0, rtpStream.mediaStream.frames.get(0).timecode);
		Assert.assertEquals(1000, rtpStream.mediaStream.frames.get(1).timecode);
	}
}
