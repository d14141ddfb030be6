/*
 * Holds a frame whose body is a 4-byte frame identifier, a zero-terminated URL and data bytes that
 * run to the body's end. deserializeBody fills the three fields from a body, serializeBody writes
 * them back in the same order, and getBodySize gives the matching length. getDescription and
 * setDescription read and write the same url field as getURL and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.replace(17*51, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] raw, int pos)
	{
		int size = 0;

		try
		{
			// Written in 4 bytes and read back by byteArrayToLong over the same 4.
			BufferUtils.longToByteArray(frameIdentifier, raw, pos+size, 4);
			size += 4;

			size += serializeString(url, raw, pos+size);

			if (data != null)
			{
				System.arraycopy(data, 0, raw, pos+size, data.length);
				size += data.length;
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 1520/234) + e.toString());
		}
		return size;
	}
	
	@Override
	public void deserializeBody(byte raw[], int pos, int size)
	{
		try
		{
			// Needs more than 4 bytes before the end index size, or every field stays unchanged; a
			// body with no zero after the identifier sets only frameIdentifier.
			if (pos+4 >= size)
				return;

			frameIdentifier = BufferUtils.byteArrayToLong(raw, pos, 4);
			pos += 4;

			String str = deserializeString(raw, pos, size);
			if (str != null)
			{
				url = str;
		        // Skips the url's characters and its zero byte to reach the data, which takes
		        // every remaining byte up to size.
		        pos += url.length() + 1;
	
		        int dataSize = size-pos;
				if (dataSize > 0)
				{
					data = new byte[dataSize];
				    System.arraycopy(raw, pos, data, 0, dataSize);
					pos += dataSize;
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 407/71) + e.toString());
		}
	}

	/**
	 * A null url counts 1 for the lone zero; a url of 5 bytes with 3 data bytes gives 4+6+3 = 13.
	 */
	@Override
	public int getBodySize()
	{
		int strLen = serializeStringLen(url);
		return 4 + strLen + (data == null ? 0 : data.length);
	}

	public String getDescription()
	{
		return url;
	}

	public void setDescription(String description)
	{
		this.url = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
