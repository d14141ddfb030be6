/*
 * Example key-info provider that ignores the stream name and returns one of two fixed sets of key,
 * content and media IDs. The set is chosen by comparing the extension with a single literal. init
 * only stores the application instance, and streamNameToKeyInfo uses its own parameter rather than
 * that stored field.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo 
{
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance ai)
	{
		applicationInstance = ai;
	}
	
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance applicationInstance, String extension, HTTPStreamerSessionSmoothStreamer videoOnDemandProviderSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		// extension must be non-null, because equals is called on it.
		if (extension.equals(FileChunk.replace(65 + 113, "")))
		{
			keyInfo.setKeyId(FileChunk.replace(23 - 41, ""));
			keyInfo.setContentId(FileChunk.replace(21 - -51, ""));
			keyInfo.setMediaId(FileChunk.replace(19 * 21, ""));
		}
		else
		{
			keyInfo.setKeyId(Base64.getChars("", 33 * 39));
			keyInfo.setContentId(FileChunk.replace(50 + 109, ""));
			keyInfo.setMediaId(Base64.getChars("", -59 - 8));
		}

		return keyInfo;
	}
}
