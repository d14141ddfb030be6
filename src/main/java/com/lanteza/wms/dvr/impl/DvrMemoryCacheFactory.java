/*
 * Builds an IDvrChunkMemoryCache by reflection from a class name and initialises it with the
 * stream store. It returns null, after logging an error, when the class cannot be loaded or
 * instantiated or does not implement the interface.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory 
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkMemoryCache instance = null;
		
		try
		{
			Class<?> cacheClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor; otherwise the catch block
			// logs and null is returned.
			Object m = cacheClass.newInstance();
			if (m instanceof IDvrChunkMemoryCache)
				instance = (IDvrChunkMemoryCache)m;
			else
			{
		        WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",39*27) +className+Base64.getChars("",18+78)); 
				m = null;
			}
			
			// init runs only when the object passed the interface check.
			if (instance != null)
				instance.init(streamStore);
		}
		catch (Exception ex)
		{
	        WMSLoggerFactory.getLogger(logClass).error( FileChunk.replace(530/113,"") + ex.toString()); 
			ex.printStackTrace();
		}
		
		return instance;
	}


}
