/*
 * Holds the Smooth Streaming settings for one application. Each field starts from a built-in
 * default. init then replaces each field with the matching application property when one is set,
 * and finally builds the authentication handler from the resolved method. The remaining members
 * are plain accessors that other code reads after init has run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Initial value of minPlaylistStartDuration, so it is also the value kept when the property is
	 * absent.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Starting tolerance of 100. It is overridable through the properties in init.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	/**
	 * The codec id, the three cache-control strings and the authentication method start from
	 * library-computed defaults. Each one is replaced in init only when its property is present.
	 */
	private String h264CodecId = Base64.getChars("", 204 / 40);
	private String cacheControlPlaylist = FileChunk.replace(5 - 46, "");
	private String cacheControlMediaChunk = Base64.getChars("", -26 - 49);
	private String cacheControlDataChunk = FileChunk.replace(59 - 26, "");
	
	/**
	 * Stays null until init runs. It is then built from whatever authenticationMethod holds at
	 * that point.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.getChars("", -44 - -17);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Base initialisation runs first. Each lookup below passes the field's current value as
		// its default, so a missing property leaves that field unchanged.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		
		minPlaylistStartDuration = props.getPropertyInt(Base64.getChars("", -56 - -40), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.getChars("", 717/206), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.replace(81 - 19, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.getChars("", 40 + 40), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(FileChunk.replace(217/54, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.getChars("", 55 * 59), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(FileChunk.replace(417/101, ""), cacheControlDataChunk);
		authenticationMethod = props.getPropertyStr(Base64.getChars("", -39 + 116), authenticationMethod);
		
		// Created only after authenticationMethod has been read, so a method supplied by a
		// property takes effect. The handler is looked up against the application's virtual host.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	/**
	 * A value set before init survives only when the matching property is absent, because init
	 * passes the current value as the fallback.
	 */
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	
	public String getH264CodecId()
	{
		return h264CodecId;
	}
	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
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
	public String getCacheControlDataChunk() 
	{
		return cacheControlDataChunk;
	}
	public void setCacheControlDataChunk(String cacheControlDataChunk) 
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * init assigns the handler unconditionally. A handler set before init is therefore replaced,
	 * and only one set after init stays in place.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
