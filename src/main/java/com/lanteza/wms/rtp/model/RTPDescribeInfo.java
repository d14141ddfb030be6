package com.lanteza.wms.rtp.model;

/**
 * Holds the values gathered for describing a stream: the SDP text, timescale, channel count and
 * SDP type id. The numeric fields default to 0.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int timescale = 0;
	private int channels = 0;
	private int sdpTypeId = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
