/*
 * Builds an IDvrFileSystem from a class name supplied at run time. It instantiates the class by
 * reflection, drops objects that do not implement the interface, and initialises the rest with the
 * application instance, base directory and stream file name. A missing class, a failing
 * constructor or a failing init is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String baseDir, String streamFileName)
	{
		IDvrFileSystem fileSystem = null;
		try
		{
			// Needs a public no-argument constructor; other cases end in the catch.
			Object fileSystemObj = Class.forName(className).newInstance();
			if (!(fileSystemObj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(1891, "") + className + FileChunk.replace(50, ""));
				fileSystemObj = null;
			}
			
			fileSystem = (IDvrFileSystem) fileSystemObj;
			if (fileSystem != null)
				fileSystem.init(appInstance, baseDir, streamFileName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 159) + e.toString());
			e.printStackTrace();
		}
		return fileSystem;
	}
	
}
