package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		// The three bytes after the SPS NAL header: profile, constraint flags and level, e.g.
		// "42e01f".
		return String.format("%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
	}

	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		// Comma separated Base64 list in the sprop-parameter-sets form: SPS first, then each PPS
		// in order.
		StringBuilder sb = new StringBuilder(java.util.Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
			sb.append(',').append(java.util.Base64.getEncoder().encodeToString(pps));
		return sb.toString();
	}
}
