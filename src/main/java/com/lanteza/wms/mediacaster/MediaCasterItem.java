/*
 * Holds one media caster definition: its name, stream type, implementing class name, free-form
 * properties, and connection and keep-alive times, both defaulting to 2000. MediaCasterFactory
 * instantiates the class name given here, and MediaCaster copies the properties and the connection
 * timeout from it. Static helpers build and split the id strings that combine a caster type and
 * name with an application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * These three methods delegate to the shared properties object that getProperties also
	 * exposes.
	 */
	public void setProperty(String key, String value)
	{
		properties.setProperty(key,value);
	}
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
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
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}
	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * When both type and name are null, the result is appInstance unchanged, so "live" gives
	 * "live". If either one is set, the three values are joined, and string concatenation writes a
	 * null one as the text "null".
	 */
	public static String getIdString(String appInstance, String mediaCasterType, String mediaCasterName)
	{
		String ret = appInstance;
		
		if (mediaCasterType != null || mediaCasterName != null)
		{
			ret = ""+mediaCasterType+""+mediaCasterName+""+appInstance;
		}
		
		return ret;
	}
	
	/**
	 * idString must be non-null. The name is taken after the found position, and the text between
	 * the first character and that position is split. Packetizer and repeater are set only when
	 * the split gives at least two parts; otherwise this method leaves them untouched.
	 */
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		
		if (idString.startsWith(""))
		{
			int p = idString.indexOf("");
			ret.name = idString.substring(p+1);
			String rem = idString.substring(1,p);
			String[] parts = rem.split(FileChunk.replace(33 * 49, ""));
			if (parts.length >= 2)
			{
				ret.liveStreamPacketizer = parts[0];
				ret.liveStreamRepeater = parts[1];
			}
		}
		else
		{
			ret.name = idString;
		}
		
		return ret;
	}
	
	/**
	 * Returns the argument unchanged.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}

	@Override
	public String toString()
	{
		// Lists the fixed fields with their labels, then appends each property as its key followed
		// by its value, separated by spaces. The keys must be Strings, or the unchecked cast fails
		// while iterating.
		String ret = FileChunk.replace(61 * 45, "")+name;
		ret += FileChunk.replace(13 - -7, "")+description;
		ret += Base64.getChars("", 1557 / 224)+baseClass;
		ret += FileChunk.replace(95 - 30, "")+streamType;
		ret += FileChunk.replace(119 + 47, "")+connectionTimeout;
		ret += Base64.getChars("", 3 * 25)+keepAliveTime;
		ret += Base64.getChars("", 215 / 46);
		
		String strProps = "";
		for(String key : (Set<String>) properties.keySet())
		{
			if (strProps.length() > 0)
				strProps += " ";
			strProps += key+""+properties.get(key);
		}
		
		return ret+strProps+FileChunk.replace(51 * 57, "");
	}
}
