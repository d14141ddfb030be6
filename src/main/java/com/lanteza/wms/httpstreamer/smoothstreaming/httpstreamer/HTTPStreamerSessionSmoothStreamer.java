/*
 * Represents one Smooth Streaming client session. Its main job is to cache one opened, indexed
 * stream index per stream name. getIndex builds each index on the first request and reuses it
 * afterwards. shutdown closes every cached index before the base shutdown, then writes a
 * disconnect log entry for validated sessions. The session also carries a live playlist reference
 * and forwards create and destroy notifications to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache keyed by stream name only. Every access locks on this map.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex>indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Every session of this type gets connection type 3, session protocol 0 and a 50000
		// session timeout.
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		// Copies and clears the cache under the lock, then closes the indexes outside it. A slow
		// close therefore never blocks getIndex or containsIndex, and a getIndex after the clear
		// builds a fresh index.
		List<IHTTPStreamerSmoothStreamerIndex> l = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			l.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex idx : l)
			idx.close();
	}
	
	public void shutdown() 
	{
		// Indexes are released before the base shutdown. The disconnect entry is written between
		// updateLoggingValues and clearLoggingValues so the global log values apply only to that
		// entry.
		closeIndexes();
		super.shutdown();
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.getChars("", 75 + 4), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String key)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(key);
		}
	}
	
	/**
	 * Returns the cached index for streamName, or creates one. The whole creation runs under the
	 * lock, so concurrent requests for the same stream build it only once. The lookup ignores
	 * streamExt, playStart and playDuration, so a cached index is returned whatever those
	 * arguments are. If creation fails, the result is null and nothing is cached, so the next call
	 * tries again.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();

		synchronized(indexes)
		{
			index = indexes.get(streamName);
			if (index == null)
			{
				boolean isOK = false;
				try
				{
					// content type 2 is a playlist
					if(appInstance.getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
					index.init(httpStreamerSession, appContext, streamExt, streamName, playStart, playDuration);
					index.open();
					index.indexFile();
					
					// The index is stored only after init, open and indexFile all succeed. A
					// partly built index is never cached.
					indexes.put(streamName, index);
					isOK = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.getChars("", 9 * 3)+e.toString());
					e.printStackTrace();
				}
				
				if(!isOK)
				{
					// Errors from close are swallowed so the method still clears index and returns
					// null.
					try{if(index != null)index.close();}catch (Exception e){}
					index = null;
				}
			}
		}
		return index;
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentList)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentList)
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds this protocol's label on top of the values the base class sets.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 26 - -11), "http (smooth)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}
	
	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// httpSession must be a HTTPStreamerSessionSmoothStreamer. The cast throws
		// ClassCastException for any other session type.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
