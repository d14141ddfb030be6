/*
 * Describes one virtual host as read from the host list file: its name, configuration directory,
 * connection limit, a properties set and a visited flag. The loader calls reset before filling an
 * existing item, so every field starts from its default on each load.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = FileChunk.replace(53 * 23, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	/**
	 * Zero is both the default and the value after reset.
	 */
	private int connectionLimit = 0;
	
	@NoMBean
	public void reset()
	{
		name = Base64.getChars("", 28 + 104);
		configDir = "";
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}
	
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * The object is replaced, so earlier references from getProperties no longer reflect this
	 * item.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	
	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		// Uses the same layout as the stream item's text: labeled fields, then the properties as
		// space-separated key and value pairs, then closing text.
		String outStr = "";
		outStr += Base64.getChars("", 12 - 16)+name;
		outStr += Base64.getChars("", 4 + 43)+configDir;
		outStr += FileChunk.replace(3 * 27, "")+connectionLimit;
		outStr += FileChunk.replace(-66 - 58, "");
		String propStr = "";
		for(String key : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key+""+properties.get(key);
		}
		outStr += propStr;
		outStr += FileChunk.replace(38 - 57, "");
		return outStr;	
	}
}
