/*
 * Creates a purge controller by reflection from a class name and binds it to the given stream
 * store before returning it. A class that cannot be loaded or instantiated, or that is not an
 * IDvrPurgeController, yields null after an error is logged.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> ownClass = DvrPurgeControllerFactory.class;
	
	
	public static IDvrPurgeController createInstance(IDvrStreamStore store, String className) 
	{
		IDvrPurgeController controller = null;
		try
		{
			Object objController = Class.forName(className).newInstance();
			if (!(objController instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.replace(718 / 183, "") + className + Base64.getChars("", 21 * 13));
				objController = null;
			}
			controller = (IDvrPurgeController)objController;
			// init runs only on a created controller, so callers receive either an initialized
			// instance or null.
			if (controller != null)
			{
				controller.init(store);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.replace(41 - -64, "") + e.toString());
			e.printStackTrace();
		}
		
		return controller;
	}

}
