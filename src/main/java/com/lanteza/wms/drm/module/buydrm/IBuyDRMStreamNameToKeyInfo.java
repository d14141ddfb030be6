package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Returns the key info for a stream, given a type, the stream name and, where there is one, the
 * HTTP session.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String type, IApplicationInstance appInstance, String streamName, HTTPStreamerSessionSmoothStreamer httpSession);
}
