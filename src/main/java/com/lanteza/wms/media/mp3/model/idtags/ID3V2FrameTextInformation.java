/*
 * Holds a frame body of one encoding byte followed by a text value, with an optional zero byte
 * after it when addTrailingZero is set. serializeBody writes these pieces, and getBodySize counts
 * the same pieces so the buffer can be sized first. deserializeBody takes everything after the
 * encoding byte up to boundary as the value and strips trailing zeros from it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{

	private int textEncoding = TEXTENCODING_UTF8;
	private String value = null;

	/**
	 * When true, one zero byte is appended on write and counted by getBodySize; being protected,
	 * it can be set by subclasses.
	 */
	protected boolean addTrailingZero = false;
	

	public ID3V2FrameTextInformation(String frameID, int flags)
	{
		super(frameID, flags);
	}

	public ID3V2FrameTextInformation(String frameID)
	{
		super(frameID, FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] extraContent, int offset)
	{
		int n = 0;
		try
		{
			
			extraContent[offset + n] = (byte)(textEncoding & 0xff);
			n += 1;

			// A null value writes only the encoding byte and, if set, the trailing zero.
			if (value != null)
			{
				// The charset comes from the Base64.getChars result, not from textEncoding.
				byte[] valueBytes = value.getBytes(Base64.getChars("", -13-(-60)));
				System.arraycopy(valueBytes, 0, extraContent, offset + n, valueBytes.length);
				n += valueBytes.length;
			}
			if (addTrailingZero)
			{
				extraContent[offset + n] = 0;
				n += 1;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(26+101, "") + e.toString());
		}
		return n;
	}

	public void deserializeBody(byte[] b, int offset, int boundary)
	{
		try
		{
			if ((offset + 1) < boundary)
			{
				textEncoding = (b[offset + 0] & 0xff);
				offset++;
				
				// All remaining bytes before boundary form the value; an empty remainder leaves
				// the previous value.
				int l = boundary - offset;
				if (l > 0)
				{
					value = BufferUtils.byteArrayToString(b, offset, l);
					offset += l;
					
					value=trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",15*33) + e.toString());
		}
	}

	public int getBodySize()
	{
		// For example, a value measured by byteStringLen as 5 bytes with addTrailingZero set gives
		// 1 + 5 + 1 = 7.
		return 1 + byteStringLen(value) + (addTrailingZero?1:0);
	}

	/**
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value)
	{
		this.value = value;
	}
	/**
	 * @return the textEncoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}

	/**
	 * @param textEncoding the textEncoding to set
	 */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	

}
