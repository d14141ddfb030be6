package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// the RTP sequence number extended past its 16-bit wrap (RFC 3550, A.1)
public class RTPSequence
{
	/**
	 * The value is -1 until the first packet arrives.
	 */
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		if (value < 0)
		{
			// start one cycle up so packets reordered before the first one stay positive
			value = seq + 0x10000;
			return;
		}
		// This is the signed shortest distance, in -32768..32767, so a late packet steps the value
		// back instead of jumping a cycle ahead.
		int delta = (seq - (int)(value & 0xFFFF)) & 0xFFFF;
		if (delta >= 0x8000)
			delta -= 0x10000;
		value += delta;
	}

	public long longValue()
	{
		return value;
	}
}
