package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerScreenCodecTest
{
	@Test
	public void frameAfterALostEndPacketHoldsOnlyItsOwnData()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("video", 9, 90000);
		track.setWaitForFirstEnd(false);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("screen", RTPDePacketizerScreenCodec.class.getName()));
		dePacketizer.startup(track);

		// payload header: start bit 0x40, end bit 0x20, key frame 0x08; the first frame's end packet (sequence 1) is lost
		byte[] first = RTPTestStream.rtp(0, 0, false, new byte[]{0x48, 0, 1, 1, 1});
		byte[] second = RTPTestStream.rtp(2, 3000, true, new byte[]{0x68, 0, 2, 2});
		dePacketizer.handleRTPPacket(null, track, first, 0, first.length);
		dePacketizer.handleRTPPacket(null, track, second, 0, second.length);

		// one key frame of screen video holding the second frame's data alone
		Assert.assertEquals(1, rtpStream.mediaStream.frames.size());
		Assert.assertArrayEquals(new byte[]{0x13, 2, 2}, rtpStream.mediaStream.frames.get(0).bytes());
	}
}
