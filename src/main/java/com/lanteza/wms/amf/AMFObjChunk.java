package com.lanteza.wms.amf;

/**
 * Holder for a byte slice. Its fields are public and mutable.
 */
public class AMFObjChunk
{
	public byte[] buffer;
	public int offset;
	public int len;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
