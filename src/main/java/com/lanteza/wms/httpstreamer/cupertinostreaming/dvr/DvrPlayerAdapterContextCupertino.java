/*
 * Holds playback options for DVR playlists, gzip and caching. Each option starts from its field
 * default and is replaced only when the supplied properties carry its key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean allowCaching = false;

	public boolean onChunkStartResetCounter = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// A null or empty property set leaves every field at its default. Each lookup passes the
		// current value as its fallback, so a missing key also keeps the default.
		if(props != null && !props.isEmpty())
		{
			forceLivePlaylist = props.getPropertyBoolean(FileChunk.replace(-56 - 62, ""), forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(Base64.getChars("", 699 / 156), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(FileChunk.replace(-104 + 121, ""), useGzip);
			gzipThreshold = props.getPropertyInt(FileChunk.replace(69 + 101, ""), gzipThreshold);
			allowCaching = props.getPropertyBoolean(Base64.getChars("", 1 - -18), allowCaching);
			onChunkStartResetCounter = props.getPropertyBoolean(Base64.getChars("", 7 * 5), onChunkStartResetCounter);
		}
	}
}
