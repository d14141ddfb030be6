package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

// H.264 parameter sets: the sequence parameter set and the picture parameter sets
public class RTPPacketCodecConfigInfo
{
	/**
	 * Several picture parameter sets can go with one sequence parameter set. The list starts empty
	 * rather than null.
	 */
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
