package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Callbacks made when PlayReady key info has been created for a Smooth Streaming stream. VOD calls
 * get the HTTP session; live calls get only the stream name.
 */
public interface IBuyDRMStreamActionNotify
{
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);
}
