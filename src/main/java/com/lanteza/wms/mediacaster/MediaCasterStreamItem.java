/*
 * Represents one cast stream shared by many players: it creates its media caster lazily on first
 * need, tracks registered players and an acquire count, and decides when an idle caster should be
 * shut down. init must run before anything that can create the caster, because creation reads the
 * stream map and caster definition set there. Player registration, acquire and acquireAndRelease
 * can create the caster; unregister, reset, watchdog and shutdown only act on one that already
 * exists. Shared mutable state is guarded by one lock object, while calls into the caster and
 * application notifications happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{	
	private String mediaCasterId = "";
	private String streamExt = FileChunk.replace(33 * 13, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int acquireCount = 0;
	/**
	 * Zero until the first unregister, release or acquireAndRelease; while it is zero the watchdog
	 * never treats the item as idle.
	 */
	private long lastUsedTime = 0;

	/**
	 * Guards valid, mediaCaster, players, acquireCount and lastUsedTime; getLock hands it out so
	 * callers can group several calls atomically.
	 */
	private Object lock = new Object();
	
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mediaCaster = null;
		synchronized(lock)
		{
			mediaCaster = this.mediaCaster;
		}
		return mediaCaster;
	}
	
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		IMediaCaster mediaCaster = null;
		
		synchronized(lock)
		{
			// Creation and the create notification run while the lock is held, so concurrent
			// callers share a single caster and the notification fires once.
			if(this.mediaCaster == null && create == true)
			{
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
			
			mediaCaster = this.mediaCaster;
		}
		
		return mediaCaster;
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;
	
		synchronized(lock)
		{
			// A player already in the list is not added twice, yet the caster's registerPlayer and
			// the notification still run on every call.
			if (players.contains(player) == false)
				players.add(player);
		}
		mediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
	
		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
			// Stamping the time starts the idle countdown that doWatchdog measures.
			lastUsedTime = System.currentTimeMillis();
		}
		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);		
	}
	
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return false;
		
		boolean isDead = false;

		long currentTime = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			// Idle expiry needs no acquirers, no players, a positive keep-alive in milliseconds
			// and a recorded last use. For example, keepAliveTime 30000, lastUsedTime 100000 and
			// currentTime 131000 give 31000 > 30000, so the item is dead.
			if(acquireCount == 0 && players.size() == 0 && keepAliveTime > 0 && lastUsedTime > 0)
			{
				if(currentTime-lastUsedTime > keepAliveTime)
				{
					isDead = true;
					valid = false;
				}
			}
		}
		
		// An expired item is shut down here and the caster's own watchdog is skipped; otherwise
		// the caster's result decides.
		if(isDead)
		{
			this.shutdown(false);
			return isDead;
		}
		
		isDead = mediaCaster.doWatchdog();
		
		return isDead;
	}
	
	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		mediaCaster.forceReset();
	}
	
	public void shutdown(boolean fromShutdownHook)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		
		// The item is invalidated and its players are dropped before the caster stops; the field
		// keeps the caster, so getMediaCaster still returns it afterwards.
		synchronized(lock)
		{
			valid = false;
			players.clear();
		}

		// Failures from the caster are swallowed so that the destroy notification below still
		// runs.
		try
		{
			mediaCaster.shutdown(fromShutdownHook);
		}
		catch (Exception e) {}
		
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e) {}
	}
	
	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}
	
	public int getLockCount()
	{
		synchronized(lock)
		{
			return acquireCount;
		}
	}
	
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			// Touches the idle timer without raising the count, so the caster created below can
			// expire after the keep-alive once nothing else holds it.
			lastUsedTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}
	
	public void acquire()
	{
		synchronized(lock)
		{
			acquireCount++;
		}
		getOrCreateMediaCaster(true);
	}
	
	public void release()
	{
		synchronized(lock)
		{
			// Each release must pair with an acquire, because the watchdog only expires the item
			// when the count is exactly zero.
			acquireCount--;
			lastUsedTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt) 
	{
		this.streamExt = streamExt;
	}	

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}
	
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}	
}
