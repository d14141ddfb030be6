/*
 * Builds an IDvrTextReader from a class name supplied at run time. It instantiates the class by
 * reflection, rejects objects that are not IDvrTextReader, and initialises the reader. Every
 * failure, including an exception thrown by init, is logged and results in null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String streamName, IMediaStream stream)
	{
		IDvrTextReader reader = null;
		try
		{
			Object readerObj = Class.forName(className).newInstance();
			if (!(readerObj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 4) + className + Base64.getChars("", -64));
				readerObj = null;
			}

			reader = (IDvrTextReader)readerObj;
			// init takes the stream before the file system, which is a different order from this
			// method's parameters, so changes here must keep the arguments matched by position.
			if (reader != null)
				reader.init(appInstance, stream, fileSystem, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 79) + e.toString());
			e.printStackTrace();
		}
		return reader;
	}

}
