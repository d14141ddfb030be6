/*
 * Holds a frame body that is only the URL bytes, with no encoding byte and no terminator written.
 * getBodySize reports byteStringLen(url) so the buffer can be sized before serializeBody.
 * deserializeBody takes the whole span up to boundary as the URL. textEncoding is stored and
 * exposed but plays no part in either direction.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{

	private int textEncoding = TEXTENCODING_UTF8;
	private String url = null;
	
	public ID3V2FrameURLLink(String frameID, int flags)
	{
		super(frameID, flags);
	}

	public ID3V2FrameURLLink(String frameID)
	{
		super(frameID, FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] extraContent, int offset)
	{
		int n = 0;
		try
		{

			// A null url yields an empty body, and 0 is returned.
			if (url != null)
			{
				byte[] valueBytes = url.getBytes(Base64.getChars("", 53*23));
				System.arraycopy(valueBytes, 0, extraContent, offset + n, valueBytes.length);
				n += valueBytes.length;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(165/34, "") + e.toString());
		}
		return n;
	}

	public void deserializeBody(byte[] b, int offset, int boundary)
	{
		try
		{
			// The whole span from offset to boundary becomes the url; an empty span leaves the
			// previous url.
			int l = boundary - offset;
			if (l > 0)
			{
				url = BufferUtils.byteArrayToString(b, offset, l);
				offset += l;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",67+1) + e.toString());
		}
	}

	public int getBodySize()
	{
		return byteStringLen(url);
	}

	
	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
