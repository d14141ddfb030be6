package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks the receiver report block the H.264 depacketizer builds from the RTP and RTCP it has
 * received.
 */
public class RTPReceiverReportHandlerTest
{
	RTPTestStream rtpStream = null;
	RTPTrack track = null;
	IRTPDePacketizer dePacketizer = null;
	RTPReceiverReportHandler handler = null;

	@Before
	public void setUp()
	{
		rtpStream = new RTPTestStream(null);
		track = rtpStream.addTestTrack("video", 9, 90000);
		dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		dePacketizer.startup(track);
		handler = dePacketizer.getReceiverReportHandler();
	}

	void receive(int seq, long timestamp)
	{
		byte[] packet = RTPTestStream.rtp(seq, timestamp, true, new byte[]{0x41, 1});
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	/**
	 * 24 bytes is one RFC 3550 report block: SSRC, fraction lost, 3-byte cumulative lost, extended
	 * highest sequence, jitter, LSR and DLSR, 4 bytes each otherwise.
	 */
	byte[] report()
	{
		byte[] block = new byte[24];
		Assert.assertTrue(handler.fillInRTCP(block, 0, -1));
		return block;
	}

	/**
	 * Reads len bytes as an unsigned big-endian number; the tests use lengths of 1 to 4, so the
	 * long never goes negative.
	 */
	static long field(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	@Test
	public void reportBlockCountsLostPacketsAndEchoesTheSenderReport()
	{
		// a sender report with NTP time 0x00001234.56780000 arrives first
		byte[] senderReport = {(byte)0x80, (byte)200, 0, 6, 0x11, 0x22, 0x33, 0x44, 0, 0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Version 2 sender report (type 200) of length 6, so (6 + 1) * 4 = 28 bytes, from source
		// 0x11223344, the source rtp() writes. LSR is the middle 32 bits of the NTP time,
		// 0x12345678.
		dePacketizer.handleRTCPPacket(new InetSocketAddress("127.0.0.1", 9), track, senderReport, 0, senderReport.length);
		receive(10, 0);
		receive(11, 0);
		// Sequence 12 never arrives, so 10 to 15 expects 6 packets and 1 is lost; 256 * 1 / 6 =
		// 42.67 truncates to 42.
		receive(13, 3000);
		receive(14, 3000);
		receive(15, 6000);

		byte[] block = report();
		Assert.assertEquals(0x11223344L, field(block, 0, 4));
		// 1 of 6 lost: fraction 256/6
		Assert.assertEquals(42, block[4] & 0xFF);
		Assert.assertEquals(1, field(block, 5, 3));
		Assert.assertEquals(15, field(block, 8, 4));
		Assert.assertEquals(0x12345678L, field(block, 16, 4));
		// DLSR counts 1/65536 seconds, so this only requires that less than a second passed since
		// the sender report.
		Assert.assertTrue(field(block, 20, 4) < 65536);

		// the next report's fraction covers only what arrived since
		receive(16, 9000);
		receive(17, 12000);
		// This interval expected 16 and 17 and got both, so the fraction drops to 0 while the
		// cumulative loss stays 1.
		block = report();
		Assert.assertEquals(0, block[4] & 0xFF);
		Assert.assertEquals(1, field(block, 5, 3));
		Assert.assertEquals(17, field(block, 8, 4));
	}

	@Test
	public void noReportBlockBeforeTheFirstPacket()
	{
		Assert.assertFalse(handler.fillInRTCP(new byte[24], 0, -1));
	}

	@Test
	public void extendedSequenceCountsWrapsAndReorderingIsNoLoss()
	{
		// 0 after 65534 is a wrap, so the cycle count becomes 1. The late 65535 fills its gap
		// instead of counting as loss. Highest extended is 1 << 16 | 1 = 0x10001, and 4 of 4
		// expected arrived.
		receive(65534, 0);
		receive(0, 3000);
		receive(65535, 0);
		receive(1, 6000);
		byte[] block = report();
		Assert.assertEquals(0, block[4] & 0xFF);
		Assert.assertEquals(0, field(block, 5, 3));
		Assert.assertEquals(0x10001, field(block, 8, 4));
	}

	@Test
	public void newSourceStartsItsOwnCount()
	{
		receive(100, 0);
		receive(105, 0);
		byte[] packet = RTPTestStream.rtp(7, 0, true, new byte[]{0x41, 1});
		// Replaces the top byte of the SSRC, giving 0x55223344. The statistics restart from
		// sequence 7, so the gap from 105 is not counted as loss.
		packet[8] = 0x55;
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		byte[] block = report();
		Assert.assertEquals(0x55223344L, field(block, 0, 4));
		Assert.assertEquals(0, field(block, 5, 3));
		Assert.assertEquals(7, field(block, 8, 4));
	}

	@Test
	public void jitterFollowsTheTimestampSpacing()
	{
		// packets a second apart in RTP time arriving at once: jitter grows by 1/16 of the difference
		receive(1, 0);
		// Interarrival jitter adds (|D| - J) / 16. With both arriving together, |D| is about
		// 90000, so J is about 90000 / 16 = 5625. The lower bound leaves room for arrival delay
		// between the two calls.
		receive(2, 90000);
		long jitter = field(report(), 12, 4);
		Assert.assertTrue("jitter " + jitter, jitter > 5000 && jitter <= 5625);
	}
}
