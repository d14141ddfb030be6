package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// sends an RTCP sender report (RFC 3550, 6.4.1) for the track every few seconds
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDINTERVAL = 5000;
	public static final long NTPOFFSET = 2208988800L;

	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		lastSendTime = -1;
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		// The first call always sends. After that, this instance sends at most once per 5000 ms.
		if (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL)
			return 0;
		lastSendTime = now;

		byte[] report = new byte[28];
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// The length field is the report size in 32-bit words minus one: 28/4-1=6.
		putInt(report, 2, 6, 2);
		putInt(report, 4, rtpTrack.getSSRC(), 4);
		// NTP seconds count from 1900, so the 1900-to-1970 offset is added to Unix time.
		putInt(report, 8, now / 1000 + NTPOFFSET, 4);
		// Milliseconds are scaled to units of 2^-32 seconds, so 500 ms becomes 2^31.
		putInt(report, 12, ((now % 1000) << 32) / 1000, 4);
		putInt(report, 16, timecode * rtpTrack.getTimescale() / 1000, 4);
		putInt(report, 20, packetizer.getPacketCount(), 4);
		putInt(report, 24, packetizer.getRTCPOctetCount(), 4);

		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	private static void putInt(byte[] buffer, int offset, long value, int len)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)((value >> (8 * (len - 1 - i))) & 0xFF);
	}
}
