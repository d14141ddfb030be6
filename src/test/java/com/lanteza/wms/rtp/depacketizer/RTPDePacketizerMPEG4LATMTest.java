package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerMPEG4LATMTest
{
	@Test
	public void trackWithoutConfigGetsACodecConfigFromItsRateAndChannels()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 48000);
		track.setChannelCount(2);
		track.setWaitForFirstEnd(false);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("latm", RTPDePacketizerMPEG4LATM.class.getName()));
		dePacketizer.startup(track);

		// one AudioMuxElement: a length byte, then the raw AAC frame
		byte[] packet = RTPTestStream.rtp(0, 0, true, new byte[]{4, 0x21, 0x10, 0x05, 0x00});
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// the AAC sequence header (48 kHz, stereo) goes out before the frame
		Assert.assertEquals(2, rtpStream.mediaStream.frames.size());
		Assert.assertArrayEquals(new byte[]{(byte)0xAF, 0, 0x11, (byte)0x90}, rtpStream.mediaStream.frames.get(0).bytes());
	}
}
