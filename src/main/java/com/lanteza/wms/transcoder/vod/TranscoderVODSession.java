/*
 * Builds a transcoding session for a media list, with one destination per rendition keyed by that
 * rendition's total bitrate, and routes frame batches to the matching destination.
 * getTranscoderSession reads the renditions of the first segment and registers a destination for
 * each rendition whose properties carry transcoder data. transcode looks up the destination by
 * name and hands it the frames. Every read and write of the destinations map happens under the
 * lock object.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{

	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	
	private Object lock = new Object();
	
	private String contextStr = null;

	/**
	 * Returns null if there is no first segment, the segment has no renditions, or no rendition
	 * carries transcoder data. On an exception the error is logged and any session built so far is
	 * returned.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList iMediaList, String contextStr)
	{
		
		TranscoderVODSession ts = null;
		try
		{
			//create session bitrate ladder
			MediaListSegment segment = iMediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.getChars("",93 + 124) + contextStr + Base64.getChars("",0x3b8/0xf6));
				return null;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.replace(-59 - 60,"") + contextStr + Base64.getChars("",0x325/0x7d));
				return null;
			}

			for (MediaListRendition rendition : renditions)
			{
				WMSProperties props = rendition.getProperties();
				if (props == null)
					continue;
				
				String transcoderData = props.getPropertyStr(FileChunk.replace(25 * 17,""), null);
				if (transcoderData == null)
					continue;
												
				String renditionName = rendition.getName();
				
				long bitrate = rendition.getBitrateTotal();
				// The key is the bitrate in decimal, so 800000 becomes "800000". Two renditions
				// with the same total bitrate share a key, and the later one replaces the earlier
				// one.
				String bitrateKey = ""+bitrate;
				
				// The session is created only once a rendition qualifies, which is what makes null
				// the result when none do.
				if (ts == null)
					ts = new TranscoderVODSession();
				
				synchronized(ts.lock)
				{
					ts.setContextStr(contextStr);
					
					TranscoderVODDestination td = ts.addDestination(bitrateKey);
					td.setRendition(rendition);
					td.setTranscoderData(transcoderData);
				}
				
				System.out.println(Base64.getChars("",120 - 83)+transcoderData);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.replace(421 / 91,"") + contextStr + FileChunk.replace(-3 - 16,"") + e.toString());
		}
		
		return ts;
	}
	
	/**
	 * The destination is built outside the lock, and only the map insertion is guarded. An
	 * existing destination with the same name is replaced.
	 */
	public TranscoderVODDestination addDestination(String name)
	{
		TranscoderVODDestination destination = null;
		
		destination = new TranscoderVODDestination();
		destination.setName(name);
		destination.setSession(this);

		synchronized(lock)
		{
			destinations.put(name, destination);
		}
		
		return destination;
	}

	public TranscoderVODDestination getDestination(String name)
	{
		TranscoderVODDestination destination = null;
		
		synchronized(lock)
		{
			destination = destinations.get(name);
		}
		
		return destination;
	}
	
	/**
	 * destName must match a bitrate key. An unknown name drops the frames silently, and iFrames
	 * must be non-null because size() is called on it.
	 */
	public void transcode(String destName, List<AMFPacket> iFrames)
	{
		System.out.println(FileChunk.replace(114 - 58,"")+destName+FileChunk.replace(26 + 64,"")+iFrames.size());
		TranscoderVODDestination destination = null;
		
		synchronized(lock)
		{
			destination = destinations.get(destName);
		}
		
		if (destination != null)
			destination.transcode(iFrames);
	}
	
	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
}
