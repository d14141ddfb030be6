package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

/**
 * Holds one sample's duration, size, flags and ctts value.
 */
public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;

	/**
	 * The argument order puts sampleFlags before ctts, unlike the field order, and toString prints
	 * them in the argument order.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(FileChunk.replace(59 * 39, ""),duration,size,sampleFlags,ctts);
	}

}
