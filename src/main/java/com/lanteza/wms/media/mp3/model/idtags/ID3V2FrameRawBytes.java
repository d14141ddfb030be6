/*
 * Carries a frame body as an opaque byte array: deserializeBody copies the bytes from pos to the
 * end index size, and serializeBody writes them back unchanged, so the body passes through without
 * being interpreted.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] raw, int pos)
	{
		int size = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, raw, pos+size, data.length);
				size += data.length;
			}
		}
		catch(Exception e)
		{ 
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(106-31, "") + e.toString());
    	}
		return size;
	}

	@Override
	public void deserializeBody(byte raw[], int pos, int size)
	{
		// An empty or negative range leaves data as it was; with no catch here, a range beyond raw
		// throws to the caller, where deserializeFrame logs it.
		int len = size - pos;
		if (len > 0)
		{
			data = new byte[len];
			System.arraycopy(raw, pos, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		// With no data the body size is 0, so serialize writes a bare header.
		return data == null ? 0 : data.length;
	}

}
