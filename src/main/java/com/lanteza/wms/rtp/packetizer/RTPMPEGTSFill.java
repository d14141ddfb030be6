package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// 0xFF stuffing bytes for MPEG-TS adaptation fields and padding
public class RTPMPEGTSFill
{
	/**
	 * One MPEG-TS packet length. The array is shared, so callers must only read it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
