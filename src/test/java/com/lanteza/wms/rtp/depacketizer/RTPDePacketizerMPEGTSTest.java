package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	// a transport stream packet starting a section on the given pid, padded with 0xFF
	static byte[] section(int pid, int... section)
	{
		byte[] packet = new byte[188];
		Arrays.fill(packet, (byte)0xFF);
		packet[0] = 0x47;
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)pid;
		packet[3] = 0x10;
		packet[4] = 0;
		for (int i = 0; i < section.length; i++)
			packet[5 + i] = (byte)section[i];
		return packet;
	}

	@Test
	public void programMapStreamTypesSelectTheTracks()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("transport", 9, 90000);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("mpegts", RTPDePacketizerMPEGTS.class.getName()));
		dePacketizer.startup(track);

		// PAT: program 1 on pid 0x100; PMT: H.264 on pid 0x101, ADTS AAC on pid 0x102
		byte[] pat = section(0, 0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00, 0, 0, 0, 0);
		byte[] pmt = section(0x100, 0x02, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x1B, 0xE1, 0x01, 0xF0, 0, 0x0F, 0xE1, 0x02, 0xF0, 0, 0, 0, 0, 0);
		dePacketizer.handleRTPPacket(null, track, pat, 0, pat.length);
		dePacketizer.handleRTPPacket(null, track, pmt, 0, pmt.length);

		Assert.assertEquals(7, rtpStream.mediaStream.getPublishVideoCodecId());
		Assert.assertEquals(10, rtpStream.mediaStream.getPublishAudioCodecId());
	}
}
