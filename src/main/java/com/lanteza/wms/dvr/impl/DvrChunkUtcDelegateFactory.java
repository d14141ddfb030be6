package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> ownClass = DvrChunkUtcDelegateFactory.class;

	/**
	 * Instantiates className by reflection and inits it with store. A class that fails to load or
	 * is not a UTC delegate yields null; if init throws, the error is logged and the instance is
	 * still returned.
	 */
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(ownClass).error("not a chunk UTC delegate: " + className);
				obj = null;
			}
			delegate = (IDvrChunkUtcDelegate)obj;
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error("createInstance: " + e.toString());
		}
		return delegate;
	}
}
