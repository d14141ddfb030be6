/*
 * Instantiates a playlist request delegate by reflection from a fully qualified class name. It
 * returns null, after logging an error, when the class cannot be loaded or instantiated or is not
 * a DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{

	private static final Class<DvrPlaylistRequestDelegateFactory> ownClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className) 
	{
		DvrBasePlaylistRequestDelegate delegate = null;
		try
		{
			
			// newInstance needs an accessible no-argument constructor. A null className also ends
			// in the catch block.
			Object objPlaylistRequestDelegate = Class.forName(className).newInstance();
			if (!(objPlaylistRequestDelegate instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.getChars("", 58 - -7) + className + Base64.getChars("", 64 + 70));
				// Nulling the object makes the cast below yield null instead of throwing.
				objPlaylistRequestDelegate = null;
			}
			delegate = (DvrBasePlaylistRequestDelegate)objPlaylistRequestDelegate;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.replace(1278 / 240, "") + e.toString());
		}
		
		return delegate;
	}
}
