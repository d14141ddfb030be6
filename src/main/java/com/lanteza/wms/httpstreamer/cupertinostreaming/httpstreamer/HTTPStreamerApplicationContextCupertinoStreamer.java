/*
 * Holds the per-application settings for this HTTP streamer and passes VOD lifecycle events on to
 * registered listeners. init runs the base init and then reads each setting from the application
 * properties, passing the current field value as fallback. Last, it derives
 * calculatePlaylistBitrates from the two use-calculated flags. Listeners live in a HashSet guarded
 * by synchronizing on the set itself. Each notify method takes a snapshot under that lock and
 * calls the listeners outside it, catching and logging any exception so one failing listener does
 * not stop the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Used as the starting value of extXVersion when no property overrides it.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	
	private boolean enableDataEvents = true;
	
	private boolean onChunkStartResetCounter = false;

	/**
	 * 250 * 1000 gives 250000 and 64 * 1000 gives 64000; init replaces either one when its
	 * property is set.
	 */
	private int defaultVideoBitrate = 250 * 1000;
	private int defaultAudioBitrate = 64 * 1000;
	/**
	 * Both start at 0 and may be replaced from properties in init.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Starts at 110 and may be replaced from a property in init.
	 */
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	/**
	 * String defaults come from encoded constants; init keeps each one unless its property
	 * supplies a value.
	 */
	private String playlistHostProtocol = Base64.getChars("", 55 - 16);
	private String cacheControlPlaylist = FileChunk.replace(54 - 16, "");
	private String cacheControlEncKey = Base64.getChars("", 36 - 16);
	private String cacheControlMediaChunk = Base64.getChars("", 211);
	private String chunklistName = Base64.getChars("", 76 + 26);
	private boolean enableOnEncKey = false;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and notification order is not
     * defined.
     */
    private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
    
	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// The base init runs before any property below is read.
		super.init(appInstance, streamerItem);
		
		WMSProperties props = getProperties();
		// Each lookup passes the field's current value as fallback, so an absent property keeps
		// the default declared above.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.replace(712 / 142, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.getChars("", 10 - -57), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.replace(3 * 47, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.getChars("", 79 + 108), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.getChars("", 1418 / 229), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.getChars("", 174 / 36), autoCreateMultibitratePlaylist);
		
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.getChars("", 55 * 21), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.replace(59 - -35, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.getChars("", 70 + 104), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(FileChunk.replace(85 - 53, ""), enableOnEncKey);
		
		enableDataEvents = props.getPropertyBoolean(FileChunk.replace(-46 - 49, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.replace(-47 - 62, ""), onChunkStartResetCounter);
		
		calculateCodecs = props.getPropertyBoolean(FileChunk.replace(-49 - 21, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(FileChunk.replace(61 * 7, ""), calculateResolution);
		
		playlistHostDomain = props.getPropertyStr(FileChunk.replace(-40 - 2, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.getChars("", -65 - -57), playlistHostProtocol);
		
		
		cacheControlPlaylist = props.getPropertyStr(FileChunk.replace(432 / 81, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(FileChunk.replace(-19 - 17, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.replace(319 / 50, ""), cacheControlMediaChunk);
		chunklistName = props.getPropertyStr(FileChunk.replace(532 / 90, ""), chunklistName);
		extXVersion = props.getPropertyInt(Base64.getChars("", 61 - 40), extXVersion);
		
		// Recomputed on every init; for example video false and audio true give true, both false
		// give false.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}
	
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			// Returns true only when the listener was registered.
			return vodActionListeners.remove(listener);
		}
	}
	
	/**
	 * Returns null rather than an empty list when no listener is registered, so every caller
	 * checks for null. The copy lets listeners add or remove themselves during a callback without
	 * a ConcurrentModificationException, and the lock is not held while callbacks run.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> result = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				result = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return result;
	}


	/**
	 * Arguments are handed to each listener's onCreate unchanged.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex vodIndex,IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String fileName, String filePath, String fileQueryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onCreate(vodIndex, httpStreamerApplicationContext, httpStreamerSession, fileName, filePath, fileQueryStr);
				}
				catch(Exception e)
				{
					// Caught per listener, so the loop goes on to the next one after logging.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.replace(-42 - -44, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Same snapshot and per-listener catch as the create notification, calling onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex vodIndex,IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String fileName, String filePath, String fileQueryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onInit(vodIndex, httpStreamerApplicationContext, httpStreamerSession, fileName, filePath, fileQueryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 31 - -14) + e.toString());
				}
			}
		}
	}
	/**
	 * Same pattern, calling onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex vodIndex,IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String fileName, String filePath, String fileQueryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onOpen(vodIndex, httpStreamerApplicationContext, httpStreamerSession, fileName, filePath, fileQueryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 5 + 161) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern, calling onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex vodIndex,IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String fileName, String filePath, String fileQueryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onIndex(vodIndex, httpStreamerApplicationContext, httpStreamerSession, fileName, filePath, fileQueryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 54 + 34) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes the index item, chunk and audio-only flag to each listener's onFillChunkStart.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem ii, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkStart(vodIndex, ii, chunk, audioOnly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 318 / 54) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Counterpart of the start notification, calling onFillChunkEnd with the same arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem ii, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkEnd(vodIndex, ii, chunk, audioOnly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 52 - -40) + e.toString());
				}
			}
		}
	}
	
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem ii, LiveStreamPacketizerCupertinoChunk chunk, boolean haveKeyFrame, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
					// receive data packets; the rest are skipped without a log entry.
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(vodIndex, ii, chunk, haveKeyFrame, dataPacket, id3Frames);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", 31 * 35) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes only the index, calling onDestroy on each listener.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex vodIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = copyVODActionListeners();
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onDestroy(vodIndex);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.getChars("", -39 - 62) + e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * Changes only the stored flag; a later init may replace it again from properties.
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not update calculatePlaylistBitrates, which only init derives from this flag.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Like the video flag, this leaves calculatePlaylistBitrates alone until the next init.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value derived in init until init runs again.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	/**
	 * Stored without a range check.
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	/**
	 * Stored without a range check.
	 */
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		// Stored as given; 0 is its starting value.
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		// Stored as given; 0 is its starting value.
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		// Stored as given; 110 is its starting value.
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		// Null unless a property or this setter supplied a value, because init passes the null
		// field as fallback.
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		// Changes only the stored flag; init may replace it from properties.
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion)
	{
		// Stored without validation; EXTXVERSIONDEFAULT is the starting value.
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		// Starts true and may be replaced from a property in init.
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		// Any string is stored as given, including null.
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		// Any string is stored as given, including null.
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		// Any string is stored as given, including null.
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		// Replaces the value init read from properties or the encoded default.
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		// Starts false and may be replaced from a property in init.
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		// Starts false and may be replaced from a property in init.
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
