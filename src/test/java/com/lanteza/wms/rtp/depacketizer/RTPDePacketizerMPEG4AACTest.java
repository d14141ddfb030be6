package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerMPEG4AACTest
{
	@Test
	public void accessUnitsWaitForTheFmtpParametersWhoseNamesAreHidden()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 44100);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("aac", RTPDePacketizerMPEG4AAC.class.getName()));
		dePacketizer.startup(track);
		Assert.assertTrue(dePacketizer.canHandle(track));

		// mpeg4-generic AAC-hbr: 16 bit AU-headers-length, one AU header of 13 bit size and 3 bit index
		for (int i = 0; i < 3; i++)
		{
			// The AU-headers-length is 16 bits. The header 0x0020 gives size 4 in its top 13 bits
			// and index 0, matching the four bytes 0x21 0x10 0x05 0x00. Timestamps step by 1024.
			byte[] packet = RTPTestStream.rtp(i, i * 1024, true, new byte[]{0, 16, 0, 4 << 3, 0x21, 0x10, 0x05, 0x00});
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		// the track is published as AAC, but sizeLength / indexLength come from the SDP under hidden names: no frame is cut
		Assert.assertEquals(10, rtpStream.mediaStream.getPublishAudioCodecId());
		Assert.assertTrue(rtpStream.mediaStream.frames.isEmpty());
	}
}
