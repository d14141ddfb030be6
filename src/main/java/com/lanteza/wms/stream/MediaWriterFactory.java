/*
 * Creates a media writer by looking up its definition under the lower-cased writer name,
 * instantiating the definition's base class by reflection, and binding the new writer to the
 * definition and the parent stream. An unknown name or any exception is logged and yields null, so
 * callers must check the result.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory 
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String writerName, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;;
		
		try
		{
			// A null writerName throws here and ends in the catch block, so the method returns
			// null.
			MediaWriterItem mediaWriterItem = mediaWriterList.getMediaWriterDef(writerName.toLowerCase());
			if (mediaWriterItem != null)
			{
				Class<?> writerClass = Class.forName(mediaWriterItem.getBaseClass());
				mediaWriter = (IMediaWriter)writerClass.newInstance();
				
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterItem);
					mediaWriter.setParent(stream);
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.getChars("", 113 + 116)+writerName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.getChars("", -58 - -16)+e.toString());
		}
		
		return mediaWriter;
	}
}
