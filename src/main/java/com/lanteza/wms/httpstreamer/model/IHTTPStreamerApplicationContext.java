package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

/**
 * Per-application state of an HTTP streamer. It must be initialised with the application instance
 * and streamer item before the getters are used.
 */
public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isStreamDomainProtectionActive();
	public boolean isHTTPOriginOn();
}
