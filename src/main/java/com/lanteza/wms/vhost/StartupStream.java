/*
 * Describes one stream to start: the application it belongs to, the media caster type and the
 * stream name. The application and caster type start with default values and the stream name
 * starts empty; setters replace the values without checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class StartupStream
{
	private String applicationName = FileChunk.replace(31 * 13, "");
	private String mediaCasterType = FileChunk.replace(48 - -46, "");
	private String streamName = "";
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;	
	}

}
