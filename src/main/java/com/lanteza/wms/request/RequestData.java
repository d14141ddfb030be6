package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Holds a buffer region (offset and length) and a result list exactly as passed in; nothing is
 * copied.
 */
public class RequestData
{
	private ByteBuffer buffer;
	private int offset;
	private int length;
	private List resultObjects;

	public RequestData(ByteBuffer buffer, int offset, int length, List resultObjects)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.resultObjects = resultObjects;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public List getResultObjects()
	{
		return resultObjects;
	}
}
