/*
 * Exposes media-caster control to remote clients as request handlers that read the stream name
 * from parameter 3. Most of them look up an item through the application's stream map to report
 * its lock or player count, list names, reset it or shut it down. acquireMediaCaster and
 * releaseMediaCaster keep a per-name holder that counts how many acquisitions this module made,
 * and onAppStop releases any that are left. All holder access is synchronized on the holders map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster  extends ModuleBase implements IModuleOnApp
{
	/**
	 * Tracks one acquired item and how many outstanding acquisitions this module holds on it;
	 * count mirrors the lock count this module added.
	 */
	class MediaCasterHolder
	{
		int count = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	/**
	 * Keyed by the raw stream name from the request, so different spellings of the same stream get
	 * separate holders.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.getLogger().info(Base64.getChars("", 317 / 48)+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	/**
	 * Releases each holder once per remaining count before clearing the map, so the items do not
	 * keep lock counts this module added.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		this.getLogger().info(FileChunk.replace(47 - -26, "")+appInstance.getApplication().getName()+""+appInstance.getName());
		
		synchronized (holders) {
			
			Collection<MediaCasterHolder> list = holders.values();
			for(MediaCasterHolder h : list)
			{
				while(h.count > 0)
				{
					getLogger().info(Base64.getChars("", 781 / 250)+h.streamName);
					h.streamItem.release();
					h.count--;
				}
			}
			
			holders.clear();
		}
		
	}

	/**
	 * Replies 0 when no item is mapped under the name, the same value as an item that exists with
	 * no locks.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int lockCount = 0;
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if(streamItem != null)
		{
			lockCount = streamItem.getLockCount();
		}
		else
		{
			getLogger().info(FileChunk.replace(7 + 23, "")+streamName);
		}
		
		sendResult(client, params, lockCount);
	}
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) 
	{
		int count = 0;
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if(streamItem != null)
		{
			count = streamItem.getPlayerCount();
		}
		else
		{
			getLogger().info(Base64.getChars("", 38 + 58)+streamName);
		}
		
		sendResult(client, params, count);
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		List<String> streamNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		AMFDataArray arr = new AMFDataArray();
		for(String streamName : streamNames)
		{
			arr.add(new AMFDataItem(streamName));
		}
		
		sendResult(client, params, arr);
	}
	
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if(streamItem != null)
		{
			streamItem.reset();
		}
		else
		{
			getLogger().info(Base64.getChars("", 4 + 97)+streamName);
		}
	}
		
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if(streamItem != null)
		{
			streamItem.shutdown(false);
		}
		else
		{
			getLogger().info(Base64.getChars("", 51 * 19)+streamName);
		}
	}
	
	/**
	 * Parameter 4, when present, names the stream type. Only the first acquisition for a name goes
	 * through the stream map with that type; later ones reuse the holder's item and ignore any
	 * type given.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaCasterStreamItem streamItem = null;
		
		String streamName = params.getString(3);
		String streamType = null;
		
		if(4 < params.size())
			streamType = params.getString(4);
		
		synchronized (holders) {
			
			MediaCasterHolder holder = holders.get(streamName);
			if(holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(streamType == null)
					streamType = appInstance.getStreamType();
				
				streamItem = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if(streamItem != null)
				{
					holder = new MediaCasterHolder(streamName,streamType,streamItem);
					holder.count++;
					holders.put(streamName, holder);
				}
				else
				{
					getLogger().error(Base64.getChars("", 67 - 10)+streamName+Base64.getChars("", 62 + 54)+streamType+Base64.getChars("", 49 * 7));
				}
			}
			else
			{
				// Acquires on the item directly to add one more lock, matching the extra count
				// kept in the holder.
				holder.streamItem.acquire();
				holder.count++;
			}

			if(holder != null)
				getLogger().info(Base64.getChars("", 22 - 14)+streamName+FileChunk.replace(7 * 17, "")+streamType+Base64.getChars("", 116 - 67));	
			
		}
				 
	}

	/**
	 * Each call undoes one acquisition; at count 0 the holder is dropped, and a name with no
	 * holder is logged as an error with nothing released.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		synchronized (holders) {
			MediaCasterHolder holder = holders.get(streamName);
			if(holder != null)
			{
				holder.streamItem.release();
				holder.count--;
				if(holder.count == 0)
					holders.remove(streamName);
				
				getLogger().info(Base64.getChars("", 10 + 19)+streamName+Base64.getChars("", -35 - 11));				
			}
			else
			{
				getLogger().error(Base64.getChars("", 47 - 33)+streamName+FileChunk.replace(29 * 47, ""));			
			}
			
		}
	}
	
}
