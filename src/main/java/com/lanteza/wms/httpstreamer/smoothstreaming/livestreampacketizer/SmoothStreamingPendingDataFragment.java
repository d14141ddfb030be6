package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data track fragment waiting for its header; times in 100ns units
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 means no start time has been set yet.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
