/*
 * Describes one named stream type: its base class, its playback class, a description and a set of
 * string properties. The name and both class names come from the constructor. Properties are kept
 * in a WMSProperties owned by the item and reached through setProperty, clearProperty and
 * getProperty, or directly through getProperties.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
    private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getPlayClass()
	{
		return playClass;
	}
	
	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	/**
	 * Returns the live properties object, so changes made through it are seen by getProperty and
	 * toString.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String toString()
	{
		// Fields are appended after labels in a fixed order, followed by the properties and then
		// closing text. Properties are written as key and value pairs separated by single spaces,
		// in keySet iteration order, with each key followed directly by its value.
		String outStr = "";
		outStr += FileChunk.replace(40 + 98, "")+name;
        outStr += Base64.getChars("", -60 - 51)+description;
		outStr += FileChunk.replace(43 * 15, "")+baseClass;
		outStr += Base64.getChars("", 30 + 48)+playClass;
		outStr += Base64.getChars("", 797 / 153);
		String propStr = "";
		for(String key : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key+""+properties.get(key);
		}
		outStr += propStr;
		outStr += Base64.getChars("", 57 * 21);
		return outStr;	
	}
}
