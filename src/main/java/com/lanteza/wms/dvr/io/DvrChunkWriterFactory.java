/*
 * Builds an IDvrChunkWriter from a class name supplied at run time. It loads and instantiates the
 * class by reflection, rejects objects that do not implement the interface, and initialises the
 * writer with the application instance, stream, file system and chunk name. Any failure is logged
 * and returns null. Unlike the reader factory, it attaches no I/O trackers.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String className, IDvrFileSystem fileSystem, String chunkName)
	{
		IDvrChunkWriter writer = null;
		try
		{
			Object writerObj = Class.forName(className).newInstance();
			if (!(writerObj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 72) + className + FileChunk.replace(173, ""));
				writerObj = null;
			}
			
			writer = (IDvrChunkWriter) writerObj;
			if (writer != null)
				writer.init(appInstance, mediaStream, fileSystem, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 87) + e.toString());
			e.printStackTrace();
		}
		return writer;
	}
	
}
