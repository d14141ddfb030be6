package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	/**
	 * Returns a configured reader, or null when the name is unknown or the class cannot be loaded
	 * or created. Failures are logged, not thrown.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String readerName)
	{
		IMediaReader mediaReader = null;
		try
		{
			// The name is lowercased before lookup, so definitions must be keyed in lower case. A
			// null name lands in the catch and yields null.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(readerName.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("media reader not found: " + readerName);
				return null;
			}

			Class<?> readerClass = Class.forName(mediaReaderItem.getBaseClass());
			// The reader class needs a public no-argument constructor.
			mediaReader = (IMediaReader)readerClass.newInstance();
			mediaReader.setMediaReaderItem(mediaReaderItem);
			mediaReader.setProperties(mediaReaderItem.getProperties());
			// The create notification comes only after the item and properties are set on the
			// reader.
			if (appInstance != null)
				((ApplicationInstance)appInstance).notifyMediaReaderCreate(mediaReader);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(e.toString());
		}
		return mediaReader;
	}
}
