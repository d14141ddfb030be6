/*
 * Keeps the set of started streams, each holding a stream item acquired from the stream map.
 * startStream looks up a media caster definition on the application's virtual host, acquires the
 * item and records it under a normalized base name; stopStream removes that entry and releases the
 * item back to the map. streamExists, stopStream and startStream each repeat the same name
 * normalization, so all three agree on the key. The map is guarded by one lock, while acquire and
 * release on the stream map happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by normalized base stream name; each value owns one acquired stream item until
	 * stopStream releases it.
	 */
	private Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
	
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		// Returns a snapshot copy so callers can iterate without holding the lock.
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(holders.keySet());
		}
		
		return list;
	}
	
	public boolean streamExists(String streamName)
	{
		boolean exists = false;
		
		String defaultStreamExt = Base64.getChars("",39-48);

		// Splits the name into base name and extension, then normalizes the base the same way the
		// other two methods do before the key lookup.
		String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		String baseStreamName = streamDecode[0];
		String streamExt = streamDecode[1];
		boolean bIsMp4 = baseStreamName.indexOf(Base64.getChars("",-35+45)) >= 0;
		int extPos = baseStreamName.indexOf("");
		if (!bIsMp4 && extPos >= 0)
		{
			String tempStreamExt = baseStreamName.substring(extPos+1);
			baseStreamName = baseStreamName.substring(0, extPos);
		}

		synchronized(lock)
		{
			if (holders.containsKey(baseStreamName))
				exists = true;
		}
		
		return exists;
	}
	
	public boolean stopStream(String streamName)
	{
		boolean exists = false;
		
		String defaultStreamExt = Base64.getChars("",52+108);

		String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		String baseStreamName = streamDecode[0];
		String streamExt = streamDecode[1];
		boolean bIsMp4 = baseStreamName.indexOf(Base64.getChars("",55*47)) >= 0;
		int extPos = baseStreamName.indexOf("");
		if (!bIsMp4 && extPos >= 0)
		{
			String tempStreamExt = baseStreamName.substring(extPos+1);
			baseStreamName = baseStreamName.substring(0, extPos);
		}
		
		MediaCasterHolder holder = null;
		synchronized(lock)
		{
			// Removing the holder under the lock lets only one caller obtain it, so each started
			// item is released at most once here.
			holder = holders.remove(baseStreamName);
		}

		if(holder != null)
		{
			try
			{
				// Releases with the flag true, unlike the false used when startStream backs out of
				// a duplicate.
				streamMap.release(holder.streamItem, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.getChars("",8-61)+baseStreamName+Base64.getChars("",174/58)+e.toString());
			}
			// Reported as existing even when the release above failed, because the entry has
			// already been removed.
			exists = true;
		}
		
		return exists;
	}

	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean started = false;
		
		MediaCasterStreamItem mci = null;
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			
			// With no caster list, an unknown caster name or a failed acquire, nothing is recorded
			// and false is returned; exceptions are logged, not thrown.
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.getChars("",1012/148)+mediaCasterName);
				else
				{
					mci = streamMap.acquire(streamName, mediaCasterItem);
					
					if (mci == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.getChars("",63*43) + streamName);
				}
			}
		}
		catch (Exception e) 
		{
			 WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("",17*31) + streamName + FileChunk.replace(50+97,"") + e.toString());
		}
		
		if(mci != null)
		{
			boolean releaseMCI = false;

			String defaultStreamExt = Base64.getChars("",-64 - -18);
			
			String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
			String baseStreamName = streamDecode[0];
			String streamExt = streamDecode[1];
			boolean bIsMp4 = baseStreamName.indexOf(Base64.getChars("",1303/238)) >= 0;
			int extPos = baseStreamName.indexOf("");
			if (!bIsMp4 && extPos >= 0)
			{
				String tempStreamExt = baseStreamName.substring(extPos+1);
				baseStreamName = baseStreamName.substring(0, extPos);
			}
			
			synchronized(lock)
			{
				// Only the first start of a base name records a holder; a later start with the
				// same base name returns false.
				if (!holders.containsKey(baseStreamName))
				{
					holders.put(baseStreamName, new MediaCasterHolder(mci));
					started = true;
				}
				else
					releaseMCI = true;
			}
			
			// stream already held: give back the item just acquired
			if (releaseMCI)
			{
				try
				{
					streamMap.release(mci, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.replace(32+62,"")+baseStreamName+FileChunk.replace(72+125,"")+e.toString());
				}
			}
		}
		
		return started;
	}

	/**
	 * Wraps the acquired item so that the map entry can later be released; as an inner class, each
	 * instance is tied to its manager.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			this.streamItem = streamItem;
		}
	}
}
