/*
 * Creates an IDvrRecordingsLoader by reflection from a class name, checks that the new object
 * implements that interface, and calls init with the stream manager before returning it. A wrong
 * type or any exception is logged, and the caller gets null instead of an exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader instance = null;
		
		try
		{
			// The class needs an accessible no-argument constructor; a missing class or a
			// constructor failure goes to the catch block below.
			Object o = Class.forName(className).newInstance();
            if (!(o instanceof IDvrRecordingsLoader))
            {
        		WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(828 / 226, "") + className + FileChunk.replace(61 * 49, ""));
            	// Clearing the reference here makes the cast below yield null, so a wrong type
            	// falls through to the final null return.
            	o = null;
            }

            instance = (IDvrRecordingsLoader)o;
            if (instance != null)
            {
            	instance.init(streamManager);
            	
    	        return (instance);
            }
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(21 - -34, "") + e.toString());
    		e.printStackTrace();
		}
		
		return (instance);
	}	
}
