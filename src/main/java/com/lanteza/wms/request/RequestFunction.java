package com.lanteza.wms.request;

import java.io.ByteArrayOutputStream;

import com.lanteza.wms.amf.AMFDataList;

/**
 * Collects the payload bytes of one command, shared-object or data message. It is parsed into an
 * AMF list lazily.
 */
public class RequestFunction
{
	private int wmsNumber = 0;
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int headerSize = 0;
	private long timecode = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public synchronized void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		// Drops the cached parse so the next getMessage sees the added bytes.
		message = null;
	}

	public synchronized byte[] getData()
	{
		return data.toByteArray();
	}

	public synchronized boolean isPartial()
	{
		// Size defaults to 0, so an object whose size was never set is never partial.
		return data.size() < size;
	}

	public synchronized AMFDataList getMessage()
	{
		// Returns null while bytes are still missing.
		if (message == null && !isPartial())
		{
			byte[] bytes = data.toByteArray();
			// For types 17 and 15, a single leading zero byte is skipped before the AMF body.
			int offset = (type == 17 || type == 15) && bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}
}
