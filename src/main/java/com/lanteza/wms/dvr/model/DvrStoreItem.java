/*
 * Mutable holder for a named item with a description, a base class string and a properties object.
 * Only the name comes from the constructor; the other fields start empty, or with a new properties
 * object.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	/**
	 * Each item gets its own properties instance unless setProperties replaces it, so the object
	 * returned by getProperties can be filled in place.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrStoreItem(String item)
	{
		name = item;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 40 - -49), name, description, baseClass, properties);
	}
}
