/*
 * Builds a DVR playlist request from start and duration query parameters, clamped to the window of
 * a default request. The default comes from the base delegate in DVR time scale, for either one
 * store or a list of stores. applyRequestParameters copies the default start and end, then reads
 * the query key names and the logging flag from the DVR properties. A start or an end is applied
 * only if it lies inside the default window. Otherwise, or when a value does not parse, the
 * default value stays.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION			= "";
	public static final String DVR_QUERYSTR_PLAYLIST_START				= "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER	= "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER 		= "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS 				= "";
	
	/**
	 * Rewritten from the properties on every call, with the previous value as the fallback, so it
	 * persists on the instance between requests.
	 */
	private boolean logRequests = false;
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> requestparams)
	{
		return applyRequestParameters(appCtx, requestparams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store));
	}   

	// request params passed to multistore playlist
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> storeList, Map<String, String> requestparams)
	{
		return applyRequestParameters(appCtx, requestparams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, storeList));
	}   
	
	/**
	 * For a default window of 1000 to 5000 with a specified end, start=2000 and duration=1500 give
	 * 2000 to 3500. start=500 is rejected, so the start stays 1000 and duration=1500 gives 1000 to
	 * 2500.
	 */
	private final DvrPlaylistRequest applyRequestParameters(IHTTPStreamerApplicationContext appCtx, Map<String, String> requestparams, DvrPlaylistRequest dpr)
	{
		// A fresh request is returned, so the default request passed in is never modified.
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (dpr != null)
		{
			playlistRequest.setPlaylistEnd(dpr.getPlaylistEnd());
			playlistRequest.setPlaylistStart(dpr.getPlaylistStart());
		}
		
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		
		// The query keys come from the DVR properties, with the class constants as fallbacks.
		String dvrQueryStrStart = dvrProperties.getPropertyStr(FileChunk.replace(-23 - 13, ""), DVR_QUERYSTR_PLAYLIST_START);
		String dvrQueryStrDuration = dvrProperties.getPropertyStr(Base64.getChars("", 49 * 39), DVR_QUERYSTR_PLAYLIST_DURATION);

		logRequests = dvrProperties.getPropertyBoolean(FileChunk.replace(39 * 23, ""), logRequests);
		
		String playlistStartStr = requestparams.get(dvrQueryStrStart);
		String playlistDurationStr = requestparams.get(dvrQueryStrDuration);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(30 - -16, ""), Base64.getChars("", 21 * 29), 
					dvrQueryStrStart, playlistStartStr, 
					dvrQueryStrDuration, playlistDurationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 13 * 11), Base64.getChars("", 53 - -46), dpr));			
		}
		
		// With no default window there is nothing to clamp against, so the empty request is
		// returned without reading the parameters.
		if (dpr == null)
		{
        	if (logRequests)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 792 / 177), Base64.getChars("", 1040 / 208)));
        	}
			return (playlistRequest);
		}
		
		// set start time
		if (playlistStartStr != null)
		{
			try
			{
				long playlistStart = Long.parseLong(playlistStartStr);
				// A start before the window, or after a specified end, is only logged, and the
				// copied default start remains.
				if (playlistStart < dpr.getPlaylistStart())
				{
		        	if (logRequests)
		        	{
		        		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(-18 - -2, ""), Base64.getChars("", 48 - 44), 
		        				playlistStart, dpr.getPlaylistStart()));
		        	}					
				}
				else if (dpr.hasSpecifiedEnd() && playlistStart > dpr.getPlaylistEnd())
				{				
		        	if (logRequests)
		        	{
		        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 1069 / 227), FileChunk.replace(1421 / 210, ""), 				        				
		        				playlistStart, dpr.getPlaylistEnd()));
		        	}					
				}
				else
				{
					playlistRequest.setPlaylistStart(playlistStart);
				}
			}
			catch (Exception e) {}
		}

		// set end time
		if (playlistDurationStr != null)
		{
			try
			{
				long duration = Long.parseLong(playlistDurationStr);
				// The duration is added to the start already chosen above, which may be the
				// default start if the requested one was rejected.
				long playlistEnd = playlistRequest.getPlaylistStart() + duration;
				if (playlistEnd < dpr.getPlaylistStart())
				{
		        	if (logRequests)
		        	{
		        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 13 - 1), Base64.getChars("", 21 * 57), 
		        				playlistEnd, dpr.getPlaylistStart()));
		        	}					
				}
				else if (dpr.hasSpecifiedEnd() && playlistEnd > dpr.getPlaylistEnd())
				{
		        	if (logRequests)
		        	{
		        		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(-36 - 34, ""), FileChunk.replace(142 / 31, ""), 
		        				playlistEnd, dpr.getPlaylistEnd()));
		        	}					
				}
				else
				{
					// An end outside the window is dropped the same way, leaving the default end.
					// A parse failure is swallowed by the empty catch and has the same effect.
					playlistRequest.setPlaylistEnd(playlistEnd);
				}
			}
			catch (Exception e) {}
		}

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(61 - -4, ""), Base64.getChars("", 9 * 25), playlistRequest));			
		}
		
		return (playlistRequest);
	}	
}
