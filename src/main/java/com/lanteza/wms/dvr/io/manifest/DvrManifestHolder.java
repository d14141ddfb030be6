package com.lanteza.wms.dvr.io.manifest;

import java.util.Map;

public class DvrManifestHolder
{
	private Map<String, String> properties;

	public DvrManifestHolder(Map<String, String> properties)
	{
		// Keeps the caller's map, so later changes to that map show through.
		this.properties = properties;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = properties.get(name);
		// A present value other than "true" in any case reads as false, not as the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		try
		{
			// A missing or non-numeric value makes parseLong throw NumberFormatException, which
			// gives the default.
			return Long.parseLong(properties.get(name));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return (int)getPropertyLong(name, defaultValue);
	}
}
