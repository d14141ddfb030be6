package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// reception statistics of one RTP source and the report block of an RTCP receiver report (RFC 3550, 6.4.2 and A.1, A.3, A.8)
public class RTPReceiverReportHandler
{
	public static final int MAXDROPOUT = 3000;
	public static final int MAXMISORDER = 100;

	private long ssrc = -1;
	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = 0;
	private boolean hasTransit = false;
	private long lastSR = 0;
	private long lastSRTime = -1;

	public synchronized void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// Packets shorter than the 12-byte fixed header are ignored, because their sequence,
		// timestamp and SSRC cannot be read.
		if (length < 12)
			return;
		int seq = (int)readLong(buffer, offset + 2, 2);
		long timestamp = readLong(buffer, offset + 4, 4);
		long packetSSRC = readLong(buffer, offset + 8, 4);

		// A new SSRC restarts all statistics. The initial -1 never equals a 32-bit unsigned value,
		// so the first packet always lands here.
		if (packetSSRC != ssrc)
		{
			ssrc = packetSSRC;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			hasTransit = false;
		}
		else
		{
			// The forward distance is modular: seq 5 after maxSeq 65530 gives 11, and seq < maxSeq
			// then adds one cycle.
			int delta = (seq - maxSeq) & 0xFFFF;
			if (delta < MAXDROPOUT)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
			else if (delta <= 0x10000 - MAXMISORDER)
			{
				// a very large jump: the source restarted its sequence
				baseSeq = seq;
				maxSeq = seq;
				cycles = 0;
				received = 0;
				expectedPrior = 0;
				receivedPrior = 0;
			}
		}
		// Late and duplicate packets are counted as well, so received can exceed expected and lost
		// can go negative.
		received++;

		int timescale = rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Arrival time is converted to RTP clock units, for example 90 per millisecond at
			// 90000 Hz.
			long arrival = System.currentTimeMillis() * timescale / 1000;
			long transit = arrival - timestamp;
			if (hasTransit)
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
			lastTransit = transit;
			hasTransit = true;
		}
	}

	// writes the 24 byte report block at offset; clockBase is the middle of the last sender report's NTP time or -1
	public synchronized boolean fillInRTCP(byte[] packet, int offset, long clockBase)
	{
		long now = System.currentTimeMillis();
		if (clockBase != -1)
		{
			lastSR = clockBase;
			lastSRTime = now;
		}
		if (ssrc == -1 || packet.length < offset + 24)
			return false;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		// Cumulative lost is a signed 24-bit field.
		long lost = Math.max(-0x800000L, Math.min(0x7FFFFFL, expected - received));
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		// Each report moves the prior counters forward, so the fraction covers only the interval
		// since the last report.
		expectedPrior = expected;
		receivedPrior = received;
		// The fraction is 8-bit fixed point: 5 lost out of 100 expected gives 12.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);
		// The delay is in units of 1/65536 s, so 500 ms gives 32768.
		long delay = lastSRTime < 0 ? 0 : ((now - lastSRTime) << 16) / 1000;

		writeLong(packet, offset, ssrc, 4);
		packet[offset + 4] = (byte)Math.min(fraction, 255);
		writeLong(packet, offset + 5, lost, 3);
		writeLong(packet, offset + 8, extendedMax, 4);
		writeLong(packet, offset + 12, (long)jitter, 4);
		writeLong(packet, offset + 16, lastSRTime < 0 ? 0 : lastSR, 4);
		writeLong(packet, offset + 20, delay, 4);
		return true;
	}

	private static long readLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	private static void writeLong(byte[] buffer, int offset, long value, int len)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)((value >> (8 * (len - 1 - i))) & 0xFF);
	}
}
