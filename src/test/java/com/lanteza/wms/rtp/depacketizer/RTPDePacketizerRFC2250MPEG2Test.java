package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerRFC2250MPEG2Test
{
	@Test
	public void adjustedTimecodeIsTheLastPacketsTimecode()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("video", 9, 90000);
		RTPDePacketizerRFC2250MPEG2 dePacketizer = (RTPDePacketizerRFC2250MPEG2)RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("mpeg2", RTPDePacketizerRFC2250MPEG2.class.getName()));
		dePacketizer.startup(track);

		// MPEG video-specific header (no extension) then a slice of picture data
		for (int i = 0; i < 2; i++)
		{
			byte[] packet = RTPTestStream.rtp(i, 90000 + i * 90000, true, new byte[]{0, 0, 0, 0, 0, 1, 1});
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		Assert.assertEquals(1000, dePacketizer.getAdjTimecode(track));
	}
}
