package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of one reader type: its name, the class to instantiate and its properties.
 * Description starts empty and content type starts at 1.
 */
public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private int contentType = 1;
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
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

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Returns the held property set itself, not a copy.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
