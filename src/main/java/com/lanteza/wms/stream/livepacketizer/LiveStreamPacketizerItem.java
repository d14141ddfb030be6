package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of one live stream packetizer: its name, the class name to load, optional repeater
 * player and receiver class names, and its own properties.
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	private boolean repeater = false;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	/**
	 * Returns the held object itself, so changes made through it stay with this item.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
