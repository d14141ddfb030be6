/*
 * Keeps the registry of live media-caster stream items for one application instance, keyed by an
 * id string built from stream name, packetizer and repeater, plus a side map from a per-player
 * stream key to the id that player is bound to. Callers acquire or release items through the
 * acquire and release overloads, while getOrCreateItem creates or replaces entries that are
 * missing or no longer valid. A periodic doWatchdog pass drops items that report they are
 * finished, and shutdown empties both maps. Both maps are guarded by the application's clients
 * read/write lock, and item shutdowns always run after that lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Maps id string to item, with at most one item per id; an invalid item stays here until
	 * getOrCreateItem replaces it or a removal path drops it.
	 */
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps the key from streamKey to the id that player was last registered under, so
	 * registerPlayer can detect a change of id.
	 */
	private Map<Long, String> streamIdsBySrc = new HashMap<Long, String>();
	/**
	 * Taken from the application instance rather than created here, so readers and writers of
	 * these maps contend with every other user of the clients lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only under the write lock in getOrCreateItem, so every item gets a distinct id
	 * starting at 1; doWatchdog relies on this to tell a replaced item from the one it checked.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	public int getMediaCasterCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = streamItems.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(5 + 52, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Works in three phases so item watchdogs run without holding the lock: snapshot the values
	 * under the read lock, call each item's doWatchdog (a true result marks it for removal)
	 * between the validator start and stop callbacks, then remove marked items under the write
	 * lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItemsCopy = null;
		
		lock.readLock().lock();
		try
		{
			mediaCasterStreamItemsCopy = new ArrayList<MediaCasterStreamItem>(streamItems.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(969 / 209, "")+e.toString());			
		}
		finally 
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> mediaCasterStreamItemsToRemove = new ArrayList<MediaCasterStreamItem>();
		
		if(mediaCasterStreamItemsCopy != null)
		{
			IMediaCasterValidateMediaCaster validate = applicationInstance.getMediaCasterValidator();
			if(validate != null)
				validate.onValidateMediaCastersStart(applicationInstance);

			for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItemsCopy)
			{
				if(mediaCasterStreamItem.doWatchdog())
				{
					mediaCasterStreamItemsToRemove.add(mediaCasterStreamItem);
				}
			}

			if(validate != null)
				validate.onValidateMediaCastersStop(applicationInstance);
		}
		
		if(mediaCasterStreamItemsToRemove.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItemToRemove : mediaCasterStreamItemsToRemove)
				{
					String id = mediaCasterStreamItemToRemove.getMediaCasterId();
					MediaCasterStreamItem mediaCasterStreamItem = streamItems.get(id);
					// Removes only if the entry still holds the same instance; e.g. if item 4 was
					// marked but getOrCreateItem has since put item 5 under the same id, 4 != 5
					// and the newer item is kept.
					if(mediaCasterStreamItem != null && mediaCasterStreamItem.getUniqueId() == mediaCasterStreamItemToRemove.getUniqueId())
					{
						streamItems.remove(id);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(19 * 5, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}			
		}		
	}

	/**
	 * Detaches every item and clears both maps under the write lock, then shuts the items down
	 * outside it; a failure in one item's shutdown is logged and the loop goes on to the next.
	 */
	public void shutdown(boolean justPublishers)
	{
		List<MediaCasterStreamItem> mediaCasterToShutdown = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterToShutdown = new ArrayList<MediaCasterStreamItem>();
			mediaCasterToShutdown.addAll(streamItems.values()); 
			streamItems.clear();
			streamIdsBySrc.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 693 / 112)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if(mediaCasterToShutdown != null)
		{
			for(MediaCasterStreamItem item : mediaCasterToShutdown)
			{
				try
				{
					item.shutdown(justPublishers);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(10 - -51, "")+e.toString());
				}
			}
		}
		
	}
	
	/**
	 * The id comes only from the player's parent stream name, packetizer and repeater; the
	 * definition argument does not affect it.
	 */
	private final String idForPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = player.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String idFromParts(String streamName, String liveStreamPacketizer, String liveInstreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveInstreamRepeater);
	}
	
	
	public List<String> getMediaCasterNames()
	{
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			list.addAll(streamItems.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(62 - 15, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Returns the mapped item when it is still valid, otherwise builds, inits and stores a new one
	 * under the write lock. An exception is logged and whatever was assigned so far is returned,
	 * which may be null or an item that was never stored.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, String liveStreamPacketize, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem = streamItems.get(mediaCasterId);
			
			if(mediaCasterStreamItem != null)
			{
				if(!mediaCasterStreamItem.isValid())
					mediaCasterStreamItem = null;
			}

			if(mediaCasterStreamItem == null)
			{
				uniqueIdCounter++;
				mediaCasterStreamItem = new MediaCasterStreamItem(uniqueIdCounter);
				
				mediaCasterStreamItem.init(mediaCasterId, streamExt, mediaCasterDef, this, liveStreamPacketize, liveStreamRepeater);
				streamItems.put(mediaCasterId, mediaCasterStreamItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(430 / 105, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mediaCasterStreamItem;
	}
	
	public MediaCasterStreamItem getMediaCaster(String id)
	{
		return getMediaCaster(id, null, null);
	}
	
	/**
	 * Lookup only, with no creation and no change to the lock count; returns null when nothing is
	 * mapped under the derived id.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String id = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem ret = null;
		lock.readLock().lock();
		try
		{
			ret = streamItems.get(id);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", -19 - 22)+id+FileChunk.replace(47 * 59, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketize, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketize,liveStreamRepeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null,(String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, (String)null,(String)null, mediaCasterDef);
	}

	/**
	 * Splits the extension off the name, derives the id from name, packetizer and repeater, then
	 * gets or creates the item and bumps its lock count; every successful call must be paired with
	 * a release.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		String streamExt = null;

		String finalStreamName = streamName;
		
		// Element 0 of the result is the bare name and element 1 the extension, which is passed on
		// to a newly created item's init.
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.replace(51 - 26, ""));
		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];
		
		int needTranscoderSession = 0;
		
		if(streamName.indexOf(FileChunk.replace(123 - 41, "")) >= 0)
		{
			needTranscoderSession = 1;
		}
		
		int sepPos = streamName.indexOf("");
		if(needTranscoderSession == 0 && sepPos >= 0)
		{
			finalStreamName = streamName.substring(sepPos+1);
			streamName = streamName.substring(0,sepPos);
		}
	
		String mediaCasterId = idFromParts(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.acquire();
		}
		return mediaCasterStreamItem;
	}
	
	/**
	 * Same name handling as acquire, but calls acquireAndRelease on the item rather than acquire,
	 * so the caller holds nothing afterwards.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		String streamExt = null;

		String finalStreamName = streamName;
		
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.replace(127 / 42, ""));
		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];
		
		int needTranscoderSession = 0;
		
		if(streamName.indexOf(FileChunk.replace(45 - 6, "")) >= 0)
		{
			needTranscoderSession = 1;
		}
		
		int sepPos = streamName.indexOf("");
		if(needTranscoderSession == 0 && sepPos >= 0)
		{
			finalStreamName = streamName.substring(sepPos+1);
			streamName = streamName.substring(0,sepPos);
		}
	
		String mediaCasterId = idFromParts(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.acquireAndRelease();
		}
		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, (String)null, (String)null, streamType);
	}

	/**
	 * Resolves the media-caster definition from the stream type before acquiring: a null type
	 * falls back to the application's type, then the stream definition, its property and the
	 * vhost's media-caster list are looked up in turn, and any missing step is logged and yields
	 * null.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem ret = null;
		
		MediaCasterItem mediaCasterDef = null;
		String streamExt = null;

		String finalStreamName = streamName;
		
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.replace(36 - 30, ""));
		streamName = streamNameAndExt[0];
		streamExt = streamNameAndExt[1];
		
		int needTranscoderSession = 0;
		
		if(streamName.indexOf(Base64.getChars("", 37 + 20)) >= 0)
		{
			needTranscoderSession = 1;
		}
		
		int sepPos = streamName.indexOf("");
		if(needTranscoderSession == 0 && sepPos >= 0)
		{
			finalStreamName = streamName.substring(sepPos+1);
			streamName = streamName.substring(0,sepPos);
		}
	
		
		IVHost vhost = applicationInstance.getVHost();
		
		if(streamType == null)
			streamType = applicationInstance.getStreamType();
		
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if(streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(3 + 119, "")+streamType);
		}
		else
		{
			String mediaCasterString = null;

			WMSProperties props = streamItem.getProperties();
			if(props != null)
			{
				// A null default means a stream definition without this property reaches the error
				// branch below.
				mediaCasterString = props.getPropertyStr(Base64.getChars("", 116 - 76),mediaCasterString);
			}
			
			if(mediaCasterString == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(1310 / 236, "")+streamType);
			}
			else
			{
				
				//verify the mediaCasterString
				mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterString);
				if(mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(38 - 39, "")+mediaCasterString);
				}
				else
				{
					// create the mediaCasterId
					String mediaCasterId = idFromParts(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
					
					// get the mediaCaster stream item
					ret = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
					if(ret != null)
					{
						ret.acquire();
					}
				}
			}
		}
		
		return ret;
	}
	
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}
	
	/**
	 * Release plus optional removal: when asked and the lock count drops to 0, the item is
	 * invalidated and unmapped under the write lock, then shut down after the lock is freed.
	 */
	public void release(MediaCasterStreamItem item, boolean removeWhenUnlocked)
	{
		boolean shutdownThisItem = false;
		lock.writeLock().lock();
		try
		{
			item.release();
			if(removeWhenUnlocked && item.getLockCount() == 0)
			{
				// Marking invalid also makes any later getOrCreateItem for this id build a fresh
				// item rather than reuse this one.
				item.setValid(false);
				streamItems.remove(item.getMediaCasterId());
				shutdownThisItem = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 25 * 25)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if(shutdownThisItem)
		{
			item.shutdown(false);
		}
		
	}
	
	/**
	 * Drops the entry mapped under the item's id without checking that it is this same instance
	 * and without shutting anything down.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		try
		{
			streamItems.remove(item.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(50 - -50, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Keys of 0 or below are never stored, so they return null without taking the lock.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if(streamSrc <= 0)
			return null;
		
		String ret = null;
		lock.readLock().lock();
		try
		{
			ret = streamIdsBySrc.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 116 + 57)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String id)
	{
		if(streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamIdsBySrc.put(new Long(streamSrc), id);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.replace(230 / 49, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if(streamSrc <= 0)
			return;
		lock.writeLock().lock();
		try
		{
			streamIdsBySrc.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 23 * 33)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Packs the client id into the high 32 bits on top of the stream source; e.g. src 7 and client
	 * 3 give (3 << 32) + 7 = 12884901895. With no player or parent stream the result is -1, which
	 * the map methods ignore.
	 */
	private final long streamKey(IMediaStreamPlay player)
	{
		long sessionKey = -1;
		if(player != null)
		{
			IMediaStream stream = player.getParent();
			if(stream != null)
			{
				sessionKey = stream.getSrc();
				IClient client = stream.getClient();
				if(client != null)
				{
					sessionKey += ((long)client.getClientId()) << 32;
				}
			}
		}
		return sessionKey;
	}
	
	private final boolean idsMatch(String id, String mediaCasterId)
	{
		if(id == null)
			return false;
		
		if(mediaCasterId == null)
			return false;
		
		return id.equals(mediaCasterId);
	}
	
	/**
	 * Acts only when the player's recorded id differs from its current one: it unregisters the
	 * player from the old item (creating one if absent), registers it with the item for the new
	 * id, then records the new id. With a key of -1 nothing is recorded, so each call registers
	 * again.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = streamKey(player);
		String id = streamSrcToMediaCaster(streamSrc);
		String mediaCasterId = idForPlayer(player, mediaCasterDef);
		String streamExt = player.getParent().getExt();
		String liveStreamPacketizer = player.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = player.getParent().getLiveStreamRepeater();
		if(!idsMatch(id, mediaCasterId))
		{
			MediaCasterStreamItem mediaCasterStreamItem = null;
			if(id != null)
			{
				mediaCasterStreamItem = getOrCreateItem(id, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if(mediaCasterStreamItem != null)
				{
					mediaCasterStreamItem.unregisterPlayer(player);
				}
			}
			
			mediaCasterStreamItem = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if(mediaCasterStreamItem != null)
			{
				mediaCasterStreamItem.registerPlayer(player);
			}
			
			addStreamSrcToMediaCaster(streamSrc, mediaCasterId);
		}
	}
	
	/**
	 * Gets or creates the item for the player's current id, unregisters the player from it and
	 * forgets the key mapping, whatever id was recorded before.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = streamKey(player);
		
		String mediaCasterId = idForPlayer(player, mediaCasterDef);
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(mediaCasterId, player.getParent().getExt(), mediaCasterDef, player.getParent().getLiveStreamPacketizer(), player.getParent().getLiveStreamRepeater());
		if(mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.unregisterPlayer(player);
		}

		clearStreamSrcToMediaCaster(streamSrc);
	}
}
