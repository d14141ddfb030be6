package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTPTimecodeProviderTest
{
	private static long adjTimecodeAfterTwoPackets(Class<?> dePacketizerClass, String type, int timescale, byte[] payload)
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack(type, 14, timescale);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("test", dePacketizerClass.getName()));
		dePacketizer.startup(track);

		for (int i = 0; i < 2; i++)
		{
			byte[] packet = RTPTestStream.rtp(i, timescale + i * timescale, true, payload);
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}
		return ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track);
	}

	@Test
	public void adjustedTimecodeIsTheLastPacketsTimecode()
	{
		Assert.assertEquals(1000, adjTimecodeAfterTwoPackets(RTPDePacketizerADPCM.class, "audio", 8000, new byte[]{1, 2, 3, 4}));
		// MPEG video-specific header (no extension) then a slice of picture data
		Assert.assertEquals(1000, adjTimecodeAfterTwoPackets(RTPDePacketizerRFC2250MPEG2.class, "video", 90000, new byte[]{0, 0, 0, 0, 0, 1, 1}));
		Assert.assertEquals(1000, adjTimecodeAfterTwoPackets(RTPDePacketizerRFC2250MP3.class, "audio", 90000, new byte[]{0, 0, 0, 0, (byte)0xFF, (byte)0xFB, (byte)0x90, 0}));
		Assert.assertEquals(1000, adjTimecodeAfterTwoPackets(RTPDePacketizerG711ALaw.class, "audio", 8000, new byte[]{1, 2, 3, 4}));
		Assert.assertEquals(1000, adjTimecodeAfterTwoPackets(RTPDePacketizerRFC3106MPEG4.class, "video", 90000, new byte[]{0, 0, 1, 2, 3}));
		// screen video payload header: start and end bit, then the frame data
		Assert.assertEquals(1000, adjTimecodeAfterTwoPackets(RTPDePacketizerScreenCodec.class, "video", 90000, new byte[]{0x68, 0, 1, 2}));
	}
}
