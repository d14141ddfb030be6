/*
 * Describes one media writer: its name, its description, the class name the factory instantiates,
 * a file extension and a properties object. The properties object is created with the item and
 * never replaced. The property accessors delegate to that object, and toString renders the fields
 * followed by every property entry.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Set;

public class MediaWriterItem 
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Created eagerly, so getProperties and the property delegates never see a null object.
	 */
	private com.lanteza.wms.application.WMSProperties properties = new com.lanteza.wms.application.WMSProperties();
	
	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public com.lanteza.wms.application.WMSProperties getProperties()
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
		// Prefixes from FileChunk.replace and Base64.getChars are concatenated before each value;
		// the values themselves are appended exactly as stored, including null.
		String retStr="";
		
		retStr += "" + FileChunk.replace(23 * 7, "")+name;
		retStr += "" + FileChunk.replace(27 * 59, "")+description;
		retStr += "" + FileChunk.replace(20 + 78, "")+baseClass;
		retStr += "" + Base64.getChars("", 148 / 36);

		String propStr = "";
		
		// Entries are joined with a single space between them, with none before the first entry;
		// the order follows the key set's iteration order.
		for(String propName : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";

			propStr += ""+propName+""+properties.get(propName);
		}
		
		retStr+=propStr+Base64.getChars("", 86 + 61);
		
		return retStr;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
}
