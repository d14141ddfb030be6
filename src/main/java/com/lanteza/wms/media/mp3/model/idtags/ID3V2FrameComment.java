package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(Base64.getChars("", -30+57), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] raw, int pos)
	{
		int size = 0;
		try
		{
			raw[pos+size] = (byte)(textEncoding&0xff);
			size += 1;
			
			size += serializeString(description, raw, pos+size);
			if (value != null)
			{	
				byte[] str = value.getBytes(Base64.getChars("", 36-8));
		    	System.arraycopy(str, 0, raw, pos+size, str.length);			
		    	size += str.length;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(45*9, "") + e.toString());
		}
		return size;
	}
	
	@Override
	public void deserializeBody(byte raw[], int pos, int size)
	{
		try
		{
			if (pos+1 >= size)
				return;
		
			textEncoding = raw[pos] & 0xff;
			pos += 1;
	
			
			String str = deserializeString(raw, pos, size);
			
			if (str != null)
			{
				description = str;
		        pos += description.length() + 1;
	
		        int valueSize = size-pos;
				if (valueSize > 0)
				{
					value = BufferUtils.byteArrayToString(raw, pos, valueSize);
					pos += valueSize;
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 61*37) + e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		int size = 0;
		size += 1;
		size += serializeStringLen(description);
		size += byteStringLen(value);
		
		return size;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
