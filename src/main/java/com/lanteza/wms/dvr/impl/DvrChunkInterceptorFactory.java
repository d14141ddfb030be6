package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> ownClass = DvrChunkInterceptorFactory.class;

	/**
	 * Instantiates className by reflection and inits it with store. A class that fails to load or
	 * is not an interceptor yields null; if init throws, the error is logged and the instance is
	 * still returned.
	 */
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate interceptor = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(ownClass).error("not a chunk interceptor: " + className);
				obj = null;
			}
			interceptor = (IDvrChunkInterceptorDelegate)obj;
			if (interceptor != null)
				interceptor.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error("createInstance: " + e.toString());
		}
		return interceptor;
	}
}
