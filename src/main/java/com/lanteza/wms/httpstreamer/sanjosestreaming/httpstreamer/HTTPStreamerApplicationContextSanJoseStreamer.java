/*
 * Holds per-application settings for the San Jose streamer: a debug flag for fragment request
 * errors and two cache-control values, one for playlist responses and one for media chunk
 * responses. init runs the base initialisation and then replaces each field's default from the
 * application properties when a property is present.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean	sanjoseDebugFragmentRequestErrors = false;

	/**
	 * These defaults apply until init reads the properties, and they stay if no property overrides
	 * them.
	 */
	private String cacheControlPlaylist = Base64.getChars("", 13 * 5);
	private String cacheControlMediaChunk = Base64.getChars("", 16 + 115);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);

		WMSProperties	props = getProperties();
		// Each property read passes the field's current value as its default, so a missing
		// property leaves that value unchanged.
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(FileChunk.replace(55 * 61, ""), sanjoseDebugFragmentRequestErrors);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.replace(6 + 10, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.replace(19 * 39, ""), cacheControlMediaChunk);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}
	
	/**
	 * A value set here is replaced if init runs afterwards and finds the property.
	 */
	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}
	
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}
	
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

}
