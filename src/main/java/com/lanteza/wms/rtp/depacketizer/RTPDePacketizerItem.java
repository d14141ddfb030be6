/*
 * Describes one depacketizer entry: a name, a description, the class name the factory creates, an
 * optional live instance and a set of properties. The factory reads the class name and merges
 * these properties into each new depacketizer's own. toString builds a single line from all the
 * fields, followed by every property key and value.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem 
{
	private String itemName = null;
	private String description = "";
	private String baseClassName = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String className)
	{
		this.itemName = name;
		this.baseClassName = className;
	}

	public String getName()
	{
		return this.itemName;
	}
	
	public void setName(String name)
	{
		this.itemName = name;
	}

	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return this.baseClassName;
	}

	public void setBaseClass(String className)
	{
		this.baseClassName = className;
	}

	public IRTPDePacketizer getInstance()
	{
		return this.instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Replaces the properties object outright, unlike the depacketizer's setProperties, which
	 * merges entries.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String toString() 
	{
		String dataStr = "";
		
		dataStr += FileChunk.replace(53 * 5, "")+itemName;
		dataStr += Base64.getChars("", -62 - -33)+description;
		dataStr += Base64.getChars("", 7 + 3)+baseClassName;
		dataStr += Base64.getChars("", 43 * 21)+instance;
		dataStr += FileChunk.replace(109 - 4, ""); 

		// Pairs are separated by single spaces; with no properties the string stays empty.
		String props = "";
		for(String propKey : (Set<String>) properties.keySet())
		{
			if (props.length()>0)
				props += " ";
			props += propKey+""+properties.get(propKey);
		}
		
		dataStr += props + FileChunk.replace(9 * 27, "");

		return dataStr;
	}
}
