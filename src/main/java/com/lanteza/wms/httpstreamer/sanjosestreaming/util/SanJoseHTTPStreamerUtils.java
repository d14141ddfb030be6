/*
 * Turns the first metadata buffer of a media reader into a Base64 string, or gives null when there
 * is no buffer or reading it fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metadataString = null;
		List<ByteBuffer> metadata = mediaReader.getMetadata();
		try
		{
			if(metadata.size()>0)
			{
				// array() returns the whole backing array, ignoring position and limit, and throws
				// when the buffer has no accessible array; that exception is caught here and the
				// method returns null.
				metadataString = Base64.encodeBytes(metadata.get(0).array(), 8);
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.getChars("", 59 - 62)+e.toString());
		}
		
		return metadataString;
	}
}
