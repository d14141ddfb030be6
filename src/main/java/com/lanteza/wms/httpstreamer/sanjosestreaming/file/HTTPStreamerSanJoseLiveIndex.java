/*
 * Builds the stream index for live playback: init creates a disconnected media stream named after
 * the request and, when the application's content type for the extension is 2, parses a media list
 * to register one item per rendition. Items sit both in a map keyed by bitrate text and in a list
 * keeping media-list order, and both are guarded by the map's monitor. The name, bitrate and
 * lookup methods work from a copy of that list or one map lookup, and send names through
 * adjustStreamName. Chunk, playlist and ABST methods return null, and open, close and indexFile do
 * nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase 
{
	/**
	 * Keyed by the bitrate as a decimal string, e.g. 800000 becomes "800000"; a second rendition
	 * with the same bitrate replaces the first here while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Keeps media-list order for the name and bitrate lists.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamPrefix, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The base init runs first so appInstance is set before getStreams is called.
		super.init(appContext, httpSession, streamPrefix, streamExt, streamName, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		// Created and named here, so getStream returns a stream carrying this name, extension and
		// session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		
		stream.setHTTPStreamerSession(httpSession);
		
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}
	
	public void indexPlaylist()
	{
		// Used only in the log messages below.
		String smilFilePath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList smil = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (smil == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.replace(59 * 61, "")+smilFilePath+Base64.getChars("", 71 - 33));
				return;
			}
			
			MediaListSegment smilStreams = smil.getFirstSegment();
			if (smilStreams == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.replace(-3 - -35, "")+smilFilePath+Base64.getChars("", -59 - 24));
				return;
			}

			List<MediaListRendition> smilItems = smilStreams.getRenditions();
			int streamCnt = smilItems.size();
			if (streamCnt <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.replace(51 + 109, "")+smilFilePath+FileChunk.replace(70 - 27, ""));
				return;
			}
			
			for(MediaListRendition smilItem : smilItems)
			{
				// Only renditions of type 9 that are not flagged audio-only become items.
				if (smilItem.getType() != 9)
					continue;
				
				if (smilItem.isWowzaAudioOnly())
					continue;
				
				String streamName = smilItem.getName();
				long bitrate = smilItem.getBitrateTotal();
				HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
				item.setStreamName(streamName);
				item.setBitrate(bitrate);
				
				// The map put and list add happen under one lock so readers never see one without
				// the other; items added before an exception stay registered.
				synchronized(items)
				{
					items.put(bitrate+"", item);
					order.add(item);
				}
			}
			
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.replace(47 * 13, "")+smilFilePath+Base64.getChars("", 6 - 1)+e.toString());
		}
	}
	
	/**
	 * Names as stored, with no alias resolution.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> allItems = getOrderedItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : allItems)
		{
			list.add(item.getStreamName());
		}
		return list;
	}
	
	/**
	 * Resolved names; items whose resolution gives null are dropped, so this list can be shorter
	 * than getBitrates and positions then no longer line up.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> allItems = getOrderedItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : allItems)
		{
			String streamName = adjustStreamName(item.getStreamName());
    		if (streamName != null)
    			list.add(streamName);
		}
		return list;
	}

	/**
	 * Copies the list under the lock so callers can iterate it without holding the lock.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> list = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
	}
	
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> allItems = getOrderedItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : allItems)
		{
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}
	
	/**
	 * The argument must match a key exactly, e.g. "800000"; any other text finds no item and gives
	 * null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		
    	HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrate);
		}

    	if (item != null)
		{
    		streamName = adjustStreamName(item.getStreamName());
		}
		
		return streamName;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int rendition, long chunkNumber)
	{
		return null;
	}
	
	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String trackName)
	{
		return null;
	}
	
}
