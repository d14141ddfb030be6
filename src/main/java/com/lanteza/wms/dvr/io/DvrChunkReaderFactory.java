/*
 * Builds an IDvrChunkReader from a class name supplied at run time. The class is loaded by
 * reflection, created with its no-argument constructor, checked against the interface and then
 * initialised with the application instance, stream, file system and chunk name. A reader that
 * also implements ITrackRandomAccessReaderPerformance is wired to the stream's I/O counter and,
 * when the stream has a client, to the client's total counter. Every failure is logged and yields
 * null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String className, IDvrFileSystem fileSystem, String chunkName)
	{
		IDvrChunkReader reader = null;
		try
		{
			// Class.forName plus newInstance requires a public no-argument constructor; an unknown
			// class or a throwing constructor ends in the catch below with a null result.
			Object readerObj = Class.forName(className).newInstance();
			if (!(readerObj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 357) + className + Base64.getChars("", 6));
				readerObj = null;
			}
			
			// Casting null is legal, so a wrong type leaves reader null and skips initialisation
			// instead of throwing.
			reader = (IDvrChunkReader) readerObj;
			if (reader != null)
			{
				reader.init(appInstance, mediaStream, fileSystem, chunkName);
		        if (reader instanceof ITrackRandomAccessReaderPerformance)
		        {
		        	// Trackers are attached only when a stream is given; DvrChunkReaderUtils
		        	// passes null, so its readers run untracked.
		        	if (mediaStream != null)
		        	{
		        		((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(mediaStream.getMediaIOPerformance());
		        		IClient client = mediaStream.getClient();
		        		if (client != null)
		        			((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
		        	}
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(137, "") + e.toString());
			e.printStackTrace();
		}
		return reader;
	}
	
}
