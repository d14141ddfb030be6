package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerADPCMTest
{
	@Test
	public void adjustedTimecodeIsTheLastPacketsTimecode()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 8000);
		RTPDePacketizerADPCM dePacketizer = (RTPDePacketizerADPCM)RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("adpcm", RTPDePacketizerADPCM.class.getName()));
		dePacketizer.startup(track);

		for (int i = 0; i < 2; i++)
		{
			byte[] packet = RTPTestStream.rtp(i, 16000 + i * 8000, true, new byte[]{1, 2, 3, 4});
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		Assert.assertEquals(2, rtpStream.mediaStream.frames.size());
		Assert.assertEquals(1000, dePacketizer.getAdjTimecode(track));
	}
}
