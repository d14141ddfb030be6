/*
 * Holds one DVR recorder's configuration: its name, a description, the name of the class to load,
 * and a property set. LiveStreamDvrRecorderFactory loads and initializes a recorder from the name
 * and base class. LiveStreamDvrRecorderBase.init copies these properties into its own set before
 * the application's DVR properties, so application values win on equal keys. toString joins the
 * fields and all property entries between encoded separator strings.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";	
	
	public DvrRecorderItem(String name,String baseClass)
	{
		this.name = name;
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

	public String toString()
	{		
		String str = Base64.getChars("",49 * 13)+name;
		str += Base64.getChars("",-22 - 26)+description;
		str += Base64.getChars("",-34 - 13)+baseClass;
			
		str += Base64.getChars("",572 / 112);
		
		String propStr = "";
		
		// Entries are separated by one space. An empty property set leaves an empty part between
		// the surrounding separators.
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length()>0)
				propStr += " ";
			propStr += key+""+properties.get(key);
		}
		
		str+=propStr+Base64.getChars("",-26 - 55);
		
		return str;
	}
}
