package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class RTPPacketizerMPEG4LATMTest
{
	// the RTP packets (interleaved channel 0) written to the RTSP connection
	static List<byte[]> rtpPackets(ByteArrayOutputStream out)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		byte[] data = out.toByteArray();
		for (int pos = 0; pos < data.length; pos += 4 + (int)RTPPacketizerRFC3984H264Test.field(data, pos + 2, 2))
		{
			if (data[pos + 1] == 0)
				packets.add(Arrays.copyOfRange(data, pos + 4, pos + 4 + (int)RTPPacketizerRFC3984H264Test.field(data, pos + 2, 2)));
		}
		return packets;
	}

	static RTPTrack audioTrack(RTPTestStream rtpStream)
	{
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 48000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	@Test
	public void largeFrameIsSentWithItsWholeLengthPrefix()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = audioTrack(rtpStream);
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(RTPTestStream.appInstance(), rtpStream.rtpSession);
		packetizer.getDescribeInfo(track, null, null, null, 0, 48000);

		byte[] data = new byte[2 + 1600];
		data[0] = (byte)0xAF;
		data[1] = 1;
		for (int i = 2; i < data.length; i++)
			data[i] = (byte)i;
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		packet.addData(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, packet, 0);

		List<byte[]> packets = rtpPackets(out);
		Assert.assertEquals(1, packets.size());
		byte[] rtp = packets.get(0);
		// 1600 = 6 * 255 + 70
		Assert.assertEquals(12 + 7 + 1600, rtp.length);
		for (int i = 0; i < 6; i++)
			Assert.assertEquals(255, rtp[12 + i] & 0xFF);
		Assert.assertEquals(70, rtp[18]);
		Assert.assertArrayEquals(Arrays.copyOfRange(data, 2, data.length), Arrays.copyOfRange(rtp, 19, rtp.length));
	}
}
