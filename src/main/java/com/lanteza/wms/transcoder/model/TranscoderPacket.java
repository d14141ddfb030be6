package com.lanteza.wms.transcoder.model;

/**
 * Plain packet holder. Every field starts at zero or null until the caller fills it in.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
