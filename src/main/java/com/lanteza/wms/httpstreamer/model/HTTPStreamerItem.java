/*
 * Plain mutable configuration record for one HTTP streamer definition: its name, description, base
 * and application context class names, request filter, live packetizer and repeater names, idle
 * frequency, and free-form properties. toString joins all fields, then the properties as
 * space-separated key and value entries.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * The setter replaces this reference; HTTPStreamerApplicationContextBase.init copies the
	 * entries into its own properties, so later changes do not reach an initialized context.
	 */
	private WMSProperties properties = new WMSProperties();

	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";

	/**
	 * Default of 250; this class only stores it.
	 */
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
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

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	@Override
	public String toString()
	{
		String ret = ""+FileChunk.replace(810 / 186, "");
		ret += name;
		ret += Base64.getChars("", 16 - -17);
		ret += description;
		ret += Base64.getChars("", 14 - -25);
		ret += baseClass;
		ret += FileChunk.replace(626 / 156, "");
		ret += applicationContextClass;
		ret += Base64.getChars("", 477 / 88);
		ret += ""+idleFrequency;
		ret += FileChunk.replace(1257/218, "");
		ret += requestFilter;
		ret += FileChunk.replace(12 - 2, "");
		ret += liveStreamPacketizer;
		ret += FileChunk.replace(-35 + 58, "");
		ret += liveStreamRepeater;
		ret += FileChunk.replace(310/78, "");
		String propText = "";
		
		for(String key : properties.keySet())
		{
			// The separator goes only between entries, so there is no leading or trailing space;
			// order follows keySet iteration.
			if (propText.length() > 0)
				propText += " ";
			propText += key+""+properties.get(key);
		}
		
		ret += propText;
		ret += Base64.getChars("", 41 * 55);
		return ret;
	}
}
