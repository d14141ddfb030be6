/*
 * Holds a frame whose body is an encoding byte, a 3-byte language code, a terminated description
 * and a value that runs to the end of the body. deserializeFrame creates it for three ids and
 * calls deserializeBody; serialize calls getBodySize and then serializeBody. textEncoding chooses
 * between single-byte strings ending in one zero and UTF-16 strings ending in two in each of
 * these, so set it before serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.Charset;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Default 3 takes the single-byte path; deserializeBody overwrites it with whatever byte
	 * value, 0 to 255, the body holds.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	// ISO-639-2 language code, XXX where it is not known
	private String language = "XXX";
	/**
	 * A null description is written as an empty terminated string.
	 */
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
	
	/**
	 * The value gets no terminator, since only the frame size marks its end, which getBodySize
	 * must compute with the same encoding. language must encode to at least 3 bytes; only its
	 * first 3 are written.
	 */
	@Override
	public int serializeBody(byte[] raw, int pos)
	{
		int size = 0;
		try
		{
			raw[pos+size] = (byte)(textEncoding&0xff);
			size += 1;
			
			System.arraycopy(language.getBytes(), 0, raw, pos+size, 3);
			size += 3;
			
			// in UTF-16 the description ends with two zero bytes
			size += serializeString(description, raw, pos+size, textEncoding);
			if (value != null)
			{	
				Charset charset = utf16Charset(textEncoding);
				byte[] str = (charset == null ? value.getBytes(Base64.getChars("", 36-8)) : value.getBytes(charset));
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
			// Needs at least 5 bytes before size: the encoding byte, the language and one more. A
			// shorter body returns with every field unchanged.
			if (pos+4 >= size)
				return;
		
			textEncoding = raw[pos] & 0xff;
			pos += 1;
	
			language = BufferUtils.byteArrayToString(raw, pos, 3);
			pos += 3;
			
			// the description ends with one zero byte, in UTF-16 with two
			int descriptionSize = deserializeStringLen(raw, pos, size, textEncoding);
			
			// With no terminator before size, description and value keep their earlier values.
			if (descriptionSize >= 0)
			{
				description = byteArrayToString(raw, pos, descriptionSize, textEncoding);
		        pos += descriptionSize + stringTermSize(textEncoding);
	
		        // The value takes the rest of the body: for body 00 'e' 'n' 'g' 'x' 00 'h' 'i',
		        // descriptionSize is 1, pos moves past 'x' and its zero, and valueSize is 2.
		        int valueSize = size-pos;
				if (valueSize > 0)
				{
					value = byteArrayToString(raw, pos, valueSize, textEncoding);
					pos += valueSize;
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 61*37) + e.toString());
		}
	}
	
	/**
	 * Mirrors serializeBody: 1 + 3 + terminated description + unterminated value; under encoding
	 * 2, description "a" and value "b" give 1+3+4+2 = 10.
	 */
	@Override
	public int getBodySize()
	{
		Charset charset = utf16Charset(textEncoding);
		int size = 0;
		size += 1;
		size += 3;
		size += serializeStringLen(description, textEncoding);
		size += (charset == null ? byteStringLen(value) : (value == null ? 0 : value.getBytes(charset).length));
		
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

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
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
