/*
 * Builds RTCP sender-report packets by copying a template and writing the report fields at fixed
 * offsets. It also converts Java millisecond times into 64-bit NTP timestamps.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{

	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	public static final byte SR_PACKET[] = {};

	public RTCPUtils()
	{
	}

	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntptime, long rtptime, long packetcount, long byteCount)
	{
		byte sendbuf[] = null;
		try
		{
			sendbuf = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, sendbuf, 0, sendbuf.length);
			// Offsets 4, 8, 16, 20 and 24 give a 4-byte SSRC, an 8-byte NTP timestamp, then 4-byte
			// RTP timestamp, packet count and byte count.
			int pos = 4;
			BufferUtils.longToByteArray(rtpTrack.getSSRC(), sendbuf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(ntptime, sendbuf, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(rtptime, sendbuf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(packetcount, sendbuf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(byteCount, sendbuf, pos, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.RTCPUtils.class).error(Base64.getChars("", 63 * 15) + e.toString());
			e.printStackTrace();
		}
		return sendbuf;
	}

	/**
	 * t is in milliseconds since the Unix epoch. Below 2085978496000 the 1900 base is used and the
	 * top seconds bit is set. For example, t = 1500 gives baseTime 2208988801500, seconds
	 * 2208988801, and fraction 500 * 2^32 / 1000 = 2147483648.
	 */
	public static long toNtpTime(long t)
	{
		boolean useBase1 = t < 2085978496000L;
		long baseTime;
		if (useBase1)
			baseTime = t - -2208988800000L;
		else
			baseTime = t - 2085978496000L;
		long seconds = baseTime / 1000L;
		long fraction = (baseTime % 1000L * 0x100000000L) / 1000L;
		if (useBase1)
			seconds |= 0x80000000L;
		return seconds << 32 | fraction;
	}

}
