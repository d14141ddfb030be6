/*
 * Holds a frame whose body is a zero-terminated owner identifier followed by data bytes to the
 * body's end. deserializeBody splits a body into those two fields, serializeBody writes them back
 * in the same order, and getBodySize gives the length serialize puts in the header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(FileChunk.replace(55*43, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] raw, int pos)
	{
		int size = 0;
		try
		{
			size += serializeString(ownerIdentifier, raw, pos+size);
			if (data != null)
			{
				System.arraycopy(data, 0, raw, pos+size, data.length);
				size += data.length;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", -38+53) + e.toString());
		}
		return size;

	}
	
	@Override
	public void deserializeBody(byte raw[], int pos, int size)
	{
		try
		{
			// No length check comes first: if no zero byte lies before size, deserializeString
			// returns null and both fields stay unchanged.
			String str = deserializeString(raw, pos, size);
			if (str != null)
			{
				ownerIdentifier = str;
		        pos += ownerIdentifier.length() + 1;
		        
		        // Everything after the owner's zero byte up to the end index is data; a body that
		        // ends right at that zero leaves data as it was.
		        int dataSize = size-pos;
				if (dataSize > 0)
				{
					data = new byte[dataSize];
				    System.arraycopy(raw, pos, data, 0, dataSize);
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(19-34, "")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// A null owner still counts 1, for the zero byte serializeString writes in its place.
		int strLen = serializeStringLen(ownerIdentifier);
		return strLen + (data == null ? 0 : data.length);
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
