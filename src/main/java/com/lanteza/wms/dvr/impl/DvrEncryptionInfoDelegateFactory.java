package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> ownClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Instantiates className by reflection and makes no init call. Returns null, with an error
	 * logged, when loading fails or the class is not a DvrBaseEncryptionInfoDelegate.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(ownClass).error("not an encryption info delegate: " + className);
				obj = null;
			}
			delegate = (DvrBaseEncryptionInfoDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error("createInstance: " + e.toString());
		}
		return delegate;
	}
}
