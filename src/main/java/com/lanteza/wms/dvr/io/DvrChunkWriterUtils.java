/*
 * Writes a DvrChunk's bytes to storage through a writer class named in the stream store's
 * properties. persistChunk hands off to writeChunkFile, which builds the writer through
 * DvrChunkWriterFactory and then opens it, writes the whole byte array in one call and closes it.
 * Every error is logged inside, so callers never see a write failure.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Utility class for DvrChunkWriter
 */
public class DvrChunkWriterUtils
{
	
	/**
	 * Flushes the specified {@link DvrChunk} to a file on the file system using a configured {@link IDvrChunkWriter}
	 */
	private static void writeChunkFile(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		
		try
		{
			
			IDvrFileSystem fileSystem = streamStore.getFileSystem();
			
			String appInstanceName = appInstance.getContextStr();
			
			String defaultDvrChunkWriter = Base64.getChars("", 6);
			// If the property is absent, a built-in default class name is used.
			String dvrChunkWriterName = streamStore.getProperties().getPropertyStr(FileChunk.replace(15, ""), defaultDvrChunkWriter);
			
			// A null stream is passed, so the writer gets no stream context. A null writer is
			// logged as a warning and nothing is written.
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, dvrChunkWriterName, fileSystem, chunkName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(FileChunk.replace(2, ""), FileChunk.replace(3, ""), appInstanceName, dvrChunkWriterName));
				return;
			}
			
			chunkWriter.open();
			
			// A chunk without bytes throws here, and the catch below logs it.
			byte[] chunkBytes = chunk.getBytes();
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);
			
			// Close failures are ignored once the write call has returned.
			try
			{
				chunkWriter.close();
			}
			catch(Exception ex) {}
			
			chunkWriter = null;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.getChars("", 26), Base64.getChars("", 153), chunkName), e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Convert a {@link DvrChunk} into a physical file and persist it to the file system.
	 * 
	 * @return The chunk passed in.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			writeChunkFile(streamStore, appInstance, chunkName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.replace(3, ""), FileChunk.replace(351, ""), chunkName), e);
			e.printStackTrace();
		}
		
		// The same chunk comes back whether or not the write succeeded, so the result cannot be
		// used to detect failure.
		return chunk;
	}
}
