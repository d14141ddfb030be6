/*
 * Builds an IDvrManifestPersister from a class name supplied at run time. It creates the object by
 * reflection, checks it against the interface and calls init with the application instance, file
 * system and stream store before returning it. An object of the wrong type, a missing class or an
 * exception in init is logged, and the method returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister writer = null;
		try
		{
			Object writerObj = Class.forName(className).newInstance();
			if (!(writerObj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(67, "") + className + Base64.getChars("", 17));
				writerObj = null;
			}
			
			writer = (IDvrManifestPersister) writerObj;
			// init runs before the persister is returned, so callers receive an initialised
			// instance or null.
			if (writer != null)
				writer.init(appInstance, fileSystem, streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 5) + e.toString());
			e.printStackTrace();
		}
		return writer;
	}
	
}
