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
}
