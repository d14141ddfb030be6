package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RTPPacketizerRFC3984H264Test
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xF4, 0x0A, 0x0F, (byte)0xC8};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	RTPTestStream rtpStream = null;
	RTPTrack track = null;
	RTPPacketizerRFC3984H264 packetizer = null;
	/**
	 * Collects everything the packetizer writes; interleaved() empties it after each parse.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUp()
	{
		rtpStream = new RTPTestStream(null);
		track = rtpStream.addTestTrack("video", 9, 90000);
		// RTSP interleaved: RTP on channel 0, RTCP on channel 1
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(RTPTestStream.appInstance(), rtpStream.rtpSession);
	}

	static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		// Varying filler makes misordered or misaligned fragments fail the byte comparison.
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7);
		return nal;
	}

	// an FLV video packet: frame type and codec, AVC packet type, composition offset, then NAL units with lengthSize byte lengths
	static AMFPacket video(int firstByte, int avcPacketType, int lengthSize, byte[]... nals)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(firstByte);
		data.write(avcPacketType);
		data.write(new byte[3], 0, 3);
		for (byte[] nal : nals)
		{
			// Writes the length big-endian in lengthSize bytes; with 2 bytes a NAL must stay under
			// 65536 bytes.
			for (int i = lengthSize - 1; i >= 0; i--)
				data.write(nal.length >> (8 * i));
			data.write(nal, 0, nal.length);
		}
		byte[] bytes = data.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, bytes.length);
		packet.addData(bytes, 0, bytes.length);
		return packet;
	}

	static AMFPacket avcConfig(int lengthSize)
	{
		// avcC layout: 6 header bytes, SPS length (2), SPS, PPS count (1), PPS length (2), PPS,
		// which comes to 11 + both lengths.
		byte[] avcC = new byte[11 + SPS.length + PPS.length];
		avcC[0] = 1;
		avcC[1] = SPS[1];
		avcC[2] = SPS[2];
		avcC[3] = SPS[3];
		// The low two bits carry the NAL length size minus one, so lengthSize must be 1 to 4.
		avcC[4] = (byte)(0xFC | (lengthSize - 1));
		// The top three bits are reserved ones, and the low five give one SPS.
		avcC[5] = (byte)0xE1;
		avcC[7] = (byte)SPS.length;
		System.arraycopy(SPS, 0, avcC, 8, SPS.length);
		avcC[8 + SPS.length] = 1;
		avcC[10 + SPS.length] = (byte)PPS.length;
		System.arraycopy(PPS, 0, avcC, 11 + SPS.length, PPS.length);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0x17);
		// AVC packet type 0 (sequence header) followed by a zero 3-byte composition offset.
		data.write(new byte[4], 0, 4);
		data.write(avcC, 0, avcC.length);
		byte[] bytes = data.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, bytes.length);
		packet.addData(bytes, 0, bytes.length);
		return packet;
	}

	// the interleaved frames written to the RTSP connection: {channel, packet}
	List<byte[][]> interleaved()
	{
		List<byte[][]> frames = new ArrayList<byte[][]>();
		byte[] data = out.toByteArray();
		int pos = 0;
		while (pos < data.length)
		{
			// Each frame is '$', channel, 16-bit length, then the packet. The check after the loop
			// rejects a trailing partial frame.
			Assert.assertEquals('$', data[pos]);
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			frames.add(new byte[][]{{data[pos + 1]}, Arrays.copyOfRange(data, pos + 4, pos + 4 + len)});
			pos += 4 + len;
		}
		Assert.assertEquals(data.length, pos);
		out.reset();
		return frames;
	}

	static List<byte[]> rtpPackets(List<byte[][]> frames)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		for (byte[][] frame : frames)
		{
			// Channel 0 carries RTP and channel 1 RTCP, as set in setUp.
			if (frame[0][0] == 0)
				packets.add(frame[1]);
		}
		return packets;
	}

	static long field(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	@Test
	public void largeNALBecomesFUAPacketsOfOneFrame()
	{
		// The header byte is dropped, leaving 2999 bytes. With at most 1360 payload bytes, less 2
		// FU bytes, each fragment holds 1358, so 1358 + 1358 + 283 makes 3 packets.
		byte[] idr = nal(0x65, 3000);
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, video(0x17, 1, 4, idr), 1000);

		List<byte[]> packets = rtpPackets(interleaved());
		Assert.assertEquals(3, packets.size());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < packets.size(); i++)
		{
			byte[] packet = packets.get(i);
			Assert.assertTrue(packet.length <= 12 + 1360);
			Assert.assertEquals(0x80, packet[0] & 0xFF);
			// marker bit on the last packet of the frame only; dynamic payload type 97
			Assert.assertEquals(i == packets.size() - 1 ? 0x80 | 97 : 97, packet[1] & 0xFF);
			Assert.assertEquals(i + 1, field(packet, 2, 2));
			// Timecode 1000 ms in a 90 kHz clock is 90000.
			Assert.assertEquals(90000, field(packet, 4, 4));
			Assert.assertEquals(track.getSSRC(), field(packet, 8, 4));
			// FU indicator keeps the NRI bits, FU header has start / end bits and the NAL type
			Assert.assertEquals(0x60 | 28, packet[12] & 0xFF);
			Assert.assertEquals((i == 0 ? 0x80 : 0) | (i == packets.size() - 1 ? 0x40 : 0) | 5, packet[13] & 0xFF);
			payload.write(packet, 14, packet.length - 14);
		}
		// Concatenated fragments equal the NAL without its header, which travels in the FU
		// indicator and header instead.
		Assert.assertArrayEquals(Arrays.copyOfRange(idr, 1, idr.length), payload.toByteArray());
		Assert.assertEquals(3, packetizer.getPacketCount());
	}

	@Test
	public void smallNALsAreAggregatedOrSentAlone()
	{
		byte[] sei = nal(0x06, 20);
		byte[] slice = nal(0x41, 100);
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, video(0x27, 1, 4, sei, slice), 0);
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, video(0x27, 1, 4, slice), 40);

		List<byte[]> packets = rtpPackets(interleaved());
		Assert.assertEquals(2, packets.size());
		byte[] stapA = packets.get(0);
		// SEI and slice from one FLV packet share a STAP-A (type 24), each preceded by a 16-bit
		// size.
		Assert.assertEquals(24, stapA[12]);
		Assert.assertEquals(sei.length, field(stapA, 13, 2));
		Assert.assertArrayEquals(sei, Arrays.copyOfRange(stapA, 15, 15 + sei.length));
		Assert.assertEquals(slice.length, field(stapA, 15 + sei.length, 2));
		Assert.assertArrayEquals(slice, Arrays.copyOfRange(stapA, 17 + sei.length, stapA.length));
		byte[] single = packets.get(1);
		Assert.assertArrayEquals(slice, Arrays.copyOfRange(single, 12, single.length));
		// The STAP-A took sequence 1. Timecode 40 ms becomes 40 * 90 = 3600.
		Assert.assertEquals(2, field(single, 2, 2));
		Assert.assertEquals(40 * 90, field(single, 4, 4));
		Assert.assertEquals(0x80 | 97, single[1] & 0xFF);
	}

	@Test
	public void codecConfigSetsTheNALLengthSizeAndSendsNothing()
	{
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, avcConfig(2), 0);
		Assert.assertTrue(rtpPackets(interleaved()).isEmpty());

		byte[] slice = nal(0x41, 50);
		// This uses 2-byte lengths; it only parses because the config set the length size to 2.
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, video(0x27, 1, 2, slice), 0);
		List<byte[]> packets = rtpPackets(interleaved());
		Assert.assertEquals(1, packets.size());
		Assert.assertArrayEquals(slice, Arrays.copyOfRange(packets.get(0), 12, packets.get(0).length));
	}

	@Test
	public void senderReportGoesOutBeforeTheFirstPacketAndCountsPayload()
	{
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, video(0x27, 1, 4, nal(0x41, 100)), 0);
		List<byte[][]> frames = interleaved();
		// The sender report on channel 1 goes out ahead of the first RTP packet.
		Assert.assertEquals(2, frames.size());
		Assert.assertEquals(1, frames.get(0)[0][0]);
		Assert.assertEquals(0, frames.get(1)[0][0]);

		// a later report carries the counts of what the packetizer sent
		long before = System.currentTimeMillis() / 1000 + RTPPacketizerRTCPSender.NTPOFFSET;
		new RTPPacketizerRTCPSender().sendRTCP(out, packetizer, rtpStream.mediaStream, track, null, 2000);
		long after = System.currentTimeMillis() / 1000 + RTPPacketizerRTCPSender.NTPOFFSET;
		frames = interleaved();
		Assert.assertEquals(1, frames.size());
		Assert.assertEquals(1, frames.get(0)[0][0]);
		byte[] report = frames.get(0)[1];
		Assert.assertEquals(28, report.length);
		Assert.assertEquals(0x80, report[0] & 0xFF);
		Assert.assertEquals(200, report[1] & 0xFF);
		// 28 bytes: header, SSRC, 8-byte NTP time, RTP time, packet count, octet count, with no
		// report blocks.
		Assert.assertEquals(6, field(report, 2, 2));
		Assert.assertEquals(track.getSSRC(), field(report, 4, 4));
		long ntpSeconds = field(report, 8, 4);
		Assert.assertTrue(ntpSeconds >= (before & 0xFFFFFFFFL) && ntpSeconds <= (after & 0xFFFFFFFFL));
		// Timecode 2000 ms becomes 2000 * 90 = 180000.
		Assert.assertEquals(2000 * 90, field(report, 16, 4));
		Assert.assertEquals(1, field(report, 20, 4));
		// The octet count is payload only: 100 bytes, with the RTP header excluded.
		Assert.assertEquals(100, field(report, 24, 4));

		// within the send interval no further report goes out
		packetizer.handleAMFPacket(out, rtpStream.mediaStream, track, video(0x27, 1, 4, nal(0x41, 10)), 40);
		frames = interleaved();
		Assert.assertEquals(1, frames.size());
		Assert.assertEquals(0, frames.get(0)[0][0]);
	}
}
