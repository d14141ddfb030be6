package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * Holds a name and value plus a property set, which starts empty for each test.
 */
public class PerformanceTest
{
	private String name;
	private String value;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
