/*
 * Holds the DVR settings of one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. Storage directory and archive strategy
 * start from fixed defaults, the store name from an empty string, the window duration from 0 and
 * the origin URL from null; the setters store values as given, with no checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	/**
	 * Set by the constructor and left out of toString.
	 */
	private IApplicationInstance applicationInstance = null;
	private String storageDir = FileChunk.replace(109-96,"");
	private String archiveStrategy = FileChunk.replace(9*11,"");
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
	}

	//Get/Set
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}
	
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	public String toString()
	{
		// Formats the five settings in the order store name, storage directory, archive strategy,
		// window duration, origin URL.
		return String.format(Base64.getChars("",11*29), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
