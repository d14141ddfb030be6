package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

public class DebugServer
{
	/**
	 * Created once per instance and returned by reference on every call.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
