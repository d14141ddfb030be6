/*
 * Carries the result of one key-cache lookup: a status code, a status string, and on success the
 * PlayReady key info with its content id and media id.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	/**
	 * lookupKey sets one of these. A fresh response holds STATUS_UNKNOWN, which is what callers
	 * see when no map file is available or the alias is blank.
	 */
	public static final int STATUS_UNKNOWN = 0x00;
	public static final int STATUS_SUCCESS = 0x01;
	public static final int STATUS_NOMAPENTRY = 0x02;
	public static final int STATUS_KEYREQUESTFAILURE = 0x03;
	public static final int STATUS_ERROR = 0x05;

	private int status = STATUS_UNKNOWN;
	private String statusStr = FileChunk.replace(-47 - 8, "");
	private PlayReadyKeyInfo keyInfo = null;

	/**
	 * Stay null unless lookupKey reaches success, from the cache or from the key service.
	 */
	protected String contentId = null;
    protected String mediaId = null;
	
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr()
	{
		return statusStr;
	}

	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
}
