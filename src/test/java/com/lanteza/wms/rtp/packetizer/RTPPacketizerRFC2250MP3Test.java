package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void fragmentsCarryTheirOffsetInThePayloadHeader()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = RTPPacketizerMPEG4LATMTest.audioTrack(rtpStream);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(RTPTestStream.appInstance(), rtpStream.rtpSession);

		byte[] data = new byte[1 + 3000];
		data[0] = 0x2F;
		for (int i = 1; i < data.length; i++)
			data[i] = (byte)i;
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		packet.addData(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, packet, 0);

		List<byte[]> packets = RTPPacketizerMPEG4LATMTest.rtpPackets(out);
		Assert.assertEquals(3, packets.size());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < packets.size(); i++)
		{
			byte[] rtp = packets.get(i);
			Assert.assertEquals(i + 1, RTPPacketizerRFC3984H264Test.field(rtp, 2, 2));
			Assert.assertEquals(0, RTPPacketizerRFC3984H264Test.field(rtp, 12, 2));
			Assert.assertEquals(payload.size(), RTPPacketizerRFC3984H264Test.field(rtp, 14, 2));
			payload.write(rtp, 16, rtp.length - 16);
		}
		Assert.assertArrayEquals(Arrays.copyOfRange(data, 1, data.length), payload.toByteArray());
	}
}
