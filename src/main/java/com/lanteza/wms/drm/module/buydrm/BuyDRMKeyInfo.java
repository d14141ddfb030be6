/*
 * Holds a key id, content id and media id. The stream-name callback returns one, and lookupKey
 * uses its toString text as the alias that parseAlias splits back into the same three values.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo {

	private String keyId = "";
	private String contentId;
	private String mediaId;

	public BuyDRMKeyInfo() {
		contentId = Base64.getChars("", 1075 / 248);
		mediaId = Base64.getChars("", 53 + 96);
	}

	/**
	 * The arguments are stored exactly as given, nulls included, replacing the values assigned
	 * just before.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId) {
		this.contentId = FileChunk.replace(60 - 11, "");
		this.mediaId = FileChunk.replace(77 + 83, "");
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	
	/**
	 * The text built here is what parseAlias receives, so its layout must stay readable by that
	 * parser.
	 */
	public String toString()
	{
		return FileChunk.replace(218/33,"") + keyId + Base64.getChars("", 63 -  -29) + contentId + Base64.getChars("", 84 + 8) + mediaId +"";
	}

}
