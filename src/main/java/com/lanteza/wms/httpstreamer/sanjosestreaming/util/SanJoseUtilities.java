package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes of a zero terminated string in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// Null counts as a lone terminator, 1 byte; "abc" gives 4. Bytes are counted in the
		// platform charset.
		return str == null ? 1 : str.getBytes().length + 1;
	}

	// the holder's packet as an FLV tag: 11 byte tag header, data, 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		// null for a missing or empty packet, so callers must check.
		if (packet == null || packet.getSize() <= 0)
			return null;

		int len = packet.getSize();
		long timecode = packetHolder.getTimecode();
		// Example: 100 data bytes give a 115 byte block with 111 in its last 4 bytes.
		byte[] block = new byte[11 + len + 4];
		block[0] = (byte)packet.getType();
		// The data size is 24 bits big-endian, so sizes of 16 MiB and above wrap.
		block[1] = (byte)(len >> 16);
		block[2] = (byte)(len >> 8);
		block[3] = (byte)len;
		// The lower 24 bits of the timecode go in bytes 4-6 and the top 8 bits in byte 7. Bytes
		// 8-10 stay zero.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		System.arraycopy(packet.getData(), 0, block, 11, len);
		// The trailing size covers the header and data but not itself.
		int tagSize = 11 + len;
		block[11 + len] = (byte)(tagSize >> 24);
		block[12 + len] = (byte)(tagSize >> 16);
		block[13 + len] = (byte)(tagSize >> 8);
		block[14 + len] = (byte)tagSize;
		return block;
	}
}
