/*
 * Builds an IDvrTextWriter from a class name supplied at run time. It loads the class, creates it
 * with its no-argument constructor, rejects objects that are not IDvrTextWriter, and initialises
 * the writer with the application instance, stream, file system and stream name. Reflection and
 * init errors are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String className, IDvrFileSystem fileSystem, String streamName)
	{
		IDvrTextWriter writer = null;
		try
		{
			// A missing class or a constructor that throws is caught below and returns null.
			Object writerObj = Class.forName(className).newInstance();
			if (!(writerObj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 53) + className + Base64.getChars("", 1995));
				writerObj = null;
			}
			
			writer = (IDvrTextWriter) writerObj;
			if (writer != null)
				writer.init(appInstance, mediaStream, fileSystem, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(1085, "") + e.toString());
			e.printStackTrace();
		}
		return writer;
	}
	
}
