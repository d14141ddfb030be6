/*
 * Records a live stream into a DVR store and serves its chunks back by time or index. init sets
 * things up in a fixed order: merged properties, storage, memory cache, packet converter, purge
 * controller, chunker, manifest, and finally a DvrTimeMapper seeded from the manifest. storeChunks
 * takes each group of audio, video and data packets. It checks them against the recording flags
 * and the timing limits, then maps their packet timecodes onto the DVR timeline and writes one
 * artifact per track through the file system. The resulting manifest entries go to the stream
 * manager. Chunk reads try the memory cache, then the subclass store, then an optional media
 * cache, then repeater origins. Subclasses supply storage, purge control, manifest creation, store
 * reads and artifact removal.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Callers must run init before storing or reading anything, because the manifest, chunker and time
 * mapper stay null until then. Methods that touch the manifest or time mapper synchronize on this.
 * The listener list uses its own monitor.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	static private final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	
	// Used if we need to log the state changes. Set to 'false' so this is
	// not done by default.
	private boolean logStateChanges = false;
	
	// Used to control the chunk and failed chunk retrieval logging.
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;
	
	// The stream store action delegate to use.
	protected IDvrPacketConverter packetConverter = null;
	
	// The stream store DVR timecode mapper
	private DvrTimeMapper timeMapper = null;

	// Listener for progress of purging older chunks on a timed basis
	protected IDvrPurgeController purgeController = null;
	
	// Used to chunk incoming NetStream packets.
	protected DvrArtifactChunker chunker = null;
	
	/**
	 * The same limit also caps how far the audio duration may exceed the video duration. For data
	 * it only triggers a warning about the gap to the audio or video start.
	 */
	protected int allowableAVPacketDelta = 2000; // Maximum AV packet delta we'll allow before erroring a potential chunk.
	protected int allowableMaximumChunkDuration = 120000; // Maximum duration allowed for a single chunk.
	/**
	 * Each counter climbs toward its max. A max of 0 lifts the cap, so every chunk of that kind is
	 * dumped while the matching flag is on.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	/**
	 * The gap is measured between the start a track was expected to have, from its previous start
	 * plus duration, and the start it actually has.
	 */
	protected int packetDeltaToTriggerTimeReset = 200; // The timecode delta is significant enough to cause a time reset for audio and/or video.
	/**
	 * This threshold is only consulted after the reset threshold is exceeded, so a value below
	 * packetDeltaToTriggerTimeReset acts like that threshold. For example, with reset at 200 and
	 * notify at 100, a gap of 150 does nothing.
	 */
	protected int packetDeltaToNotify = 200;  // The timecode delta is significant enough to cause a time change notification to be sent to nodes downstream.
	/**
	 * This is 108000 seconds, or 30 hours, unless initProperties reads an override.
	 */
	protected long maxRecordingLengthSeconds = 60 * 60 * 30;
	
	/**
	 * The delegate is created only when its class-name property is non-empty. When present,
	 * determineUtcTimes lets it replace the chosen UTC anchor.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * The map starts empty. initProperties lays anything already put here over the manager's
	 * properties, so values set on this store before init win.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	// The name of the Stream.
	protected String streamName = null;
	
	// The DvrManifest contains all of the manifest metadata plus chunk indexing
	protected IDvrManifest manifest;
	
	// The number of seconds chunks will be grouped into when they are saved
	protected int chunkGroupingSeconds = 600;
	
	// The chunk memory cache to use
	protected String chunkMemoryCacheClass = FileChunk.replace(22 - -14, "");
	
	// The purge controller class to use
	protected String purgeControlClass = FileChunk.replace(33 * 29, "");
	
	/**
	 * Nothing in this class assigns this field, so initializeStorageSystem has to.
	 * createChunkArtifact dereferences it for containers, deletes and sizes.
	 */
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	/**
	 * initProperties fills this from properties, with an empty default.
	 */
	protected String manifestPersisterClass;
	
	// Indicates if this stream store can record
	protected boolean canRecord = true;
	
	// Indicates if this stream store can play back
	protected boolean canPlay = true;
	
	// Indicates if this stream store has encryption
	protected boolean hasEncryption = false;
	
	// Indicates if the recording is paused. When it is
	// incoming packets are not stored to the DVR window manager.
	protected boolean isRecordingPaused = false;
	
	// Indicates if this stream store is recording.
	protected boolean isRecording = false;
	
	// Indicates if this stream store is live.
	protected boolean isLive = false;
	
	// Indicates that the manifest is loaded and ready for action.
	protected boolean isManifestLoaded = false;
	
	/**
	 * init builds this from the manager's context string followed by the stream name. It is passed
	 * to every log message.
	 */
	protected String contextString = "";
	
	/**
	 * Guarded by its own monitor rather than by this. The fire methods iterate a snapshot, so a
	 * listener may add or remove listeners during a callback.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	// The time code of the next video packet which we expect to arrive.
	protected long vNextExpectedPacketTime = -1;
	
	// The time code of the next audio packet which we expect to arrive.
	protected long aNextExpectedPacketTime = -1;

	// The DVR chunk memory cache. May be null
	protected IDvrChunkMemoryCache chunkCache;
	
	/**
	 * Supplied at construction. It provides properties, the application instance and the storage
	 * window. It receives state changes, manifest entries and time-reset notices.
	 */
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Taken from the DVR application context. If that value is null or empty, the application
	 * instance's repeater origin URL is used instead, which may itself be null.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Each flag lets its one-time warning fire once. This class never clears them, so later misses
	 * stay silent for the life of the store.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;

	/**
	 * When true and audio is present, determineUtcTimes anchors UTC on the audio holder and
	 * derives the video and data times from packet offsets. Otherwise it anchors on video.
	 */
	private boolean useVideoTimebase = true;
	/**
	 * When true, the UTC anchor comes from the first packet's own UTC time instead of the holder's
	 * UTC timecode. That value is -1 unless the first packet is a DvrAMFPacket.
	 */
	private boolean useAmfUtcTime = false;
	/**
	 * Gates the media-cache step in retrieveChunk. retrieveChunkFromMediaCache also checks it
	 * itself.
	 */
	private boolean mediaCacheEnabled = false;
    /**
     * Passed to RandomAccessReaderFactory when reading from the media cache. initProperties may
     * replace it, and its default survives otherwise.
     */
    private String readerFactoryClass = Base64.getChars("", -32 - 22);
    
    // Used to cache the value of the Cupertino randomized media name.
    String cupertinoMediaName = Base64.getChars("", 245 / 52);
    
    // Used to cache the value of the Smooth randomized media string.
    String smoothRandomString = "";
    
    // Used to cache the value of the San Jose Smooth randomized media string.
    String sanJoseRandomString = "";
    
	/**
	 * Starts as the manager's storage window and may then be overridden by a property in
	 * initProperties.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * The constructor only stores references. The manifest, chunker and time mapper remain null
	 * until init runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * The whole setup runs under this lock, so no chunk read or write can interleave with a
	 * half-built store.
	 */
	public void init()
	{
		synchronized (this)
		{
			// Built first so that every later log line during init carries the stream context.
			this.contextString = "" + this.dvrManager.getContextStr() + "" + this.streamName;
			
			logState(Base64.getChars("", 522 / 94));
			
			// Properties must load before the other init steps. The cache class name,
			// chunkGroupingSeconds and the UTC delegate all come from here.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			
			// The chunker needs chunkGroupingSeconds from initProperties. createChunkArtifact asks
			// it for the container of each chunk.
			chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
		
			createManifest();
			
			// A reloaded manifest resumes at the later of its audio and video channel times. A
			// fresh or absent manifest gives 0, so the timeline starts at zero.
			long dvrTime = getNextDvrTimeFromManifest();
		
			// get the manifest... and init the next
			// DVR timeline time.
			timeMapper = new DvrTimeMapper(dvrTime);
		}
	}
	
	/**
	 * Implementations are expected to set fileSystem, because createChunkArtifact uses it and
	 * nothing here assigns it.
	 */
	protected abstract void initializeStorageSystem();
	
	/**
	 * Implementations may leave purgeController null. changeCurrentTime then skips updating the
	 * live time.
	 */
	protected abstract void initPurgeController();
	
	/**
	 * Without a converter the store methods can never build chunks; each would log and return
	 * null.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * The factory receives the class name read in initProperties, which defaults to empty. The
	 * resulting cache may be null, and callers check for that.
	 */
	protected void initChunkCaching()
	{
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
	}
	
	protected void initProperties()
	{
		DvrApplicationContext dvrAppContext = loadApplicationContext();
		
		// merge properties... app wins
		WMSProperties tempProps = new WMSProperties();
		// Copy the current values aside, reload the manager's values, then put the copy back on
		// top. Keys set on this store therefore override the manager's for the same key.
		tempProps.putAll(properties);
		
		properties.clear();
		properties.putAll(this.dvrManager.getProperties());
		properties.putAll(tempProps);
		
		// Each setting below falls back to its field default when the merged properties lack it.
		// For example, with no override, chunk containers group 600 seconds, which is ten minutes.
		this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.getChars("", -5 - -14), 600);
		this.allowableAVPacketDelta = this.properties.getPropertyInt(FileChunk.replace(69 + 15, ""), 2000);
		this.allowableMaximumChunkDuration = this.properties.getPropertyInt(FileChunk.replace(57 * 35, ""), 120000);
		this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(Base64.getChars("", 23 - 25), 200);
		this.packetDeltaToNotify = this.properties.getPropertyInt(Base64.getChars("", 13 - 18), 200);
		this.maxInvalidChunksLogged = this.properties.getPropertyInt(Base64.getChars("", -25 - 53), 10);
		this.logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.getChars("", 60 - -47), this.logInvalidChunkDetails);
		
		// The filter can only narrow detail logging. It is applied only when the flag is already
		// on, and a stream base name that fails matchesPattern turns the flag off.
		String logInvalidFilter = this.properties.getPropertyStr(Base64.getChars("", 95 + 47), null);
		if (this.logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidFilter))
		{
			this.logInvalidChunkDetails = matchesPattern(this.dvrManager.getStreamBaseName(), logInvalidFilter);
		}
		
		
		this.maxValidChunksLogged = this.properties.getPropertyInt(FileChunk.replace(1153 / 178, ""), 10);
		this.logValidChunkDetails = this.properties.getPropertyBoolean(Base64.getChars("", 46 + 106), this.logValidChunkDetails);
		
		// This works the same way as the invalid-chunk filter above, but for chunks that pass
		// validation.
		String logValidFilter = this.properties.getPropertyStr(FileChunk.replace(8 + 109, ""), null);
		if (this.logValidChunkDetails && !StringUtils.isEmpty(logValidFilter))
		{
			this.logValidChunkDetails = matchesPattern(this.dvrManager.getStreamBaseName(), logValidFilter);
		}
		
		this.repeaterChunkOriginUrl = dvrAppContext.getRepeaterChunkOriginUrl();

		// An empty context value counts the same as a missing one, so the application instance's
		// repeater origin is used.
		if(this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals("") )
			this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		this.chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.getChars("", 10 - 3), "");
		
		this.manifestPersisterClass = this.properties.getPropertyStr(Base64.getChars("", 815 / 250), "");
		
		this.useVideoTimebase = this.properties.getPropertyBoolean(FileChunk.replace(163 / 42, ""), this.useVideoTimebase);
		this.useAmfUtcTime = this.properties.getPropertyBoolean(FileChunk.replace(37 + 1, ""), this.useAmfUtcTime);
		
		// An empty class name means no delegate, and determineUtcTimes keeps its own choice.
		String utcDelegateClassName = this.properties.getPropertyStr(Base64.getChars("", 818 / 147), "");
		if (!StringUtils.isEmpty(utcDelegateClassName))
		{
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClassName);
		}
		
		this.mediaCacheEnabled =  this.properties.getPropertyBoolean(FileChunk.replace(744 / 209, ""), this.mediaCacheEnabled);
		this.readerFactoryClass = this.properties.getPropertyStr(FileChunk.replace(-2 - 45, ""), this.readerFactoryClass);
		
		
		this.logStateChanges = this.properties.getPropertyBoolean(FileChunk.replace(49 + 48, ""),  this.logStateChanges);
		this.logRetrievals = this.properties.getPropertyBoolean(Base64.getChars("", 63 * 53), this.logRetrievals);
		this.logFailedRetrievals = this.properties.getPropertyBoolean(FileChunk.replace(1286 / 187, ""), this.logFailedRetrievals);

		// if we couldn't find a DVR window here revert to whatever we got from the dvr manager
	    this.dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
	    this.dvrWindowSeconds = this.properties.getPropertyInt(Base64.getChars("", 819 / 143), this.dvrWindowSeconds);
		
	    // the default maximum length of time for any recording
		this.maxRecordingLengthSeconds = this.properties.getPropertyLong(Base64.getChars("", 123 - 3), this.maxRecordingLengthSeconds);
		
		
		// The option is read under two keys, and the second lookup uses the first as its default.
		// Either key can enable it, and an explicit false under the second key wins.
		boolean addRandomNumberToCupertino = this.properties.getPropertyBoolean(FileChunk.replace(1696 / 245, ""),  false);
	    addRandomNumberToCupertino = this.properties.getPropertyBoolean(Base64.getChars("", 55 * 21), addRandomNumberToCupertino);
	    if (addRandomNumberToCupertino)
	    {
	    	// Just get a random string for later use.
	    	this.cupertinoMediaName = Base64.getChars("", -18 - 35) + HTTPStreamerUtils.getRandomString(8);
	    }

	    boolean addRandomNumberToSmooth = this.properties.getPropertyBoolean(Base64.getChars("", -51 - -35),  false);
	    addRandomNumberToSmooth = this.properties.getPropertyBoolean(FileChunk.replace(42 - 19, ""), addRandomNumberToSmooth);
	    if (addRandomNumberToSmooth)
	    {
	    	// Just get a random string for later use.
	    	this.smoothRandomString = Base64.getChars("", 11 * 27) + HTTPStreamerUtils.getRandomString(8) + "";
	    }
	    
	    // Read under two keys in the same way as the other random-name options, with the second
	    // key taking precedence.
	    boolean addRandomNumberToSanJoseSmooth = this.properties.getPropertyBoolean(Base64.getChars("", -1 + 25),  false);
	    addRandomNumberToSanJoseSmooth = this.properties.getPropertyBoolean(FileChunk.replace(1051 / 212, ""), addRandomNumberToSanJoseSmooth);
	    if (addRandomNumberToSanJoseSmooth)
	    {
	    	this.sanJoseRandomString = FileChunk.replace(50 + 57, "") + HTTPStreamerUtils.getRandomString(8);
	    }
		
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// Logged whenever an origin URL is known, independent of the info-level check below.
		if(this.repeaterChunkOriginUrl != null){
			logger.info(String.format(FileChunk.replace(43 + 29, ""), Base64.getChars("", 5 + 75), this.getContextStr(), this.repeaterChunkOriginUrl));
		}
		// The summary list is only built when info logging is enabled, so its formatting costs
		// nothing otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> infoStrings = new ArrayList<String>();
			infoStrings.add(String.format(FileChunk.replace(891 / 196, ""), FileChunk.replace(-13 - 30, ""), this.chunkGroupingSeconds));
			infoStrings.add(String.format(FileChunk.replace(53 * 19, ""), FileChunk.replace(113 + 47, ""), this.allowableAVPacketDelta));
			infoStrings.add(String.format(FileChunk.replace(51 - 26, ""), FileChunk.replace(123 + 57, ""), this.packetDeltaToTriggerTimeReset));
			infoStrings.add(String.format(FileChunk.replace(15 - -9, ""), Base64.getChars("", 38 + 22), this.packetDeltaToNotify));
			
			// Random-name lines are added only for the options actually enabled above.
			if (addRandomNumberToCupertino)
			{
				infoStrings.add(String.format(FileChunk.replace(31 + 99, ""), this.cupertinoMediaName));
			}
			if (addRandomNumberToSmooth)
			{
				infoStrings.add(String.format(FileChunk.replace(735 / 119, ""), this.smoothRandomString));
			}
			if (addRandomNumberToSanJoseSmooth)
			{
				infoStrings.add(String.format(FileChunk.replace(278 / 42, ""), this.sanJoseRandomString));
			}
			
			logger.info(String.format(FileChunk.replace(22 - -33, ""), Base64.getChars("", 39 - 8), this.getContextStr(), infoStrings));
		}
	}
	
	/**
	 * An empty pattern matches everything, and an exact string match wins next. Otherwise
	 * String.matches must match the whole name as a regex, so pattern "live.*" accepts "live1"
	 * while "ive" rejects "live". An invalid regex or a null stream name falls into the catch and
	 * yields false.
	 */
	private final boolean matchesPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
		{
			return true;
		}
		
		if (pattern.equals(streamName))
		{
			return true;
		}
		
		try
		{
			if (streamName.matches(pattern))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false; // bad regex
		}
		
		return false;
	}
	
	/**
	 * When no application instance exists, an empty context built from null is used, so
	 * initProperties still has a context to read.
	 */
	private final DvrApplicationContext loadApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			return new DvrApplicationContext(null);
		}
		
		return appInstance.getDvrApplicationContext();
	}
	
	/**
	 * No-op in the base class; subclasses may override.
	 */
	public void shutdown()
	{
	}
	
	/**
	 * Channel 8 is read into the audio time and channel 9 into the video time, and the later of
	 * the two is returned. For example, audio at 5000 and video at 4980 give 5000. Missing
	 * channels count as 0.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long nextDvrTime = 0;
		long vNextDvrTime = 0;
		long aNextDvrTime = 0;
		long mNextDvrTime = 0;
		
		if (this.manifest != null)
		{
			DvrChannelManifest channelManifest = this.manifest.getManifestChannel(8);
			if (channelManifest != null)
			{
				aNextDvrTime = channelManifest.getDvrTime();
			}
			
			channelManifest = this.manifest.getManifestChannel(9);
			if (channelManifest != null)
			{
				vNextDvrTime = channelManifest.getDvrTime();
			}
		}
		
		// use the later of the two channel times
		nextDvrTime = vNextDvrTime;
		if (vNextDvrTime < aNextDvrTime)
		{
			nextDvrTime = aNextDvrTime;
		}
		
		return nextDvrTime;
	}

	abstract public void createManifest();

	/**
	 * Every match of the pattern is removed, not just the first.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(Base64.getChars("", 59 * 49), "");
	}
	
	/**
	 * This and the next three queries delegate to the manifest and report false before it exists.
	 */
	public boolean hasVideo()
	{
		if (this.manifest != null)
		{
			return this.manifest.hasVideo();
		}
		
		return false;
	}

	public boolean hasAudio()
	{
		if (this.manifest != null)
		{
			return this.manifest.hasAudio();
		}
		
		return false;
	}

	public boolean hasData()
	{
		if (this.manifest != null)
		{
			return this.manifest.hasData();
		}
		
		return false;
	}

	public boolean hasOnMetadata()
	{
		if (this.manifest != null)
		{
			return this.manifest.hasOnMetadata();
		}
		
		return false;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * The change is refused while recording and is only warned about. Unlike start or stop, it
	 * does not notify the manager, but it does refresh the manifest.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!this.isRecording())
		{
			this.canRecord = canRecord;
			this.manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(31 * 3, ""), FileChunk.replace(-54 - 52, ""), this.getContextStr()));
		}
		
		logState(Base64.getChars("", 31 * 11));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even while recording. The manifest is refreshed but no
	 * state change is sent to the manager.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		this.manifest.refreshManifest();
		
		logState(FileChunk.replace(745 / 201, ""));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	/**
	 * The manifest must already exist, since it is refreshed immediately.
	 */
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		this.manifest.refreshManifest();
		
		logState(FileChunk.replace(37 * 29, ""));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}
	
	/**
	 * Succeeds only on a transition from idle when recording is allowed. It marks the store both
	 * recording and live and tells the manager. The two failure cases log different warnings.
	 */
	public boolean startRecording()
	{
		boolean result = false;
		
		if (this.canRecord() && !this.isRecording())
		{
			this.isRecording = true;
			this.isLive = true;
			
			notifyStateChange();
			
			result = true;
		}
		else if (!this.canRecord())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(-17 - 37, ""), FileChunk.replace(887 / 197, ""), this.getContextStr()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(29 * 25, ""), FileChunk.replace(47 * 21, ""), this.getContextStr()));
		}
		
		logState(FileChunk.replace(41 * 5, ""));
		
		return result;
	}

	/**
	 * Sends a snapshot of the flags at this moment, so the manager sees one consistent state per
	 * call.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}
	
	/**
	 * Only the paused flag is checked, so pausing an idle store still flips it. The time mapper is
	 * reset to the manifest's next DVR time, while the expected packet times are kept. After a
	 * resume, a timecode jump still triggers remapping as usual in storeChunks.
	 */
	public boolean pauseRecording()
	{
		boolean result = false;
		
		if (!this.isRecordingPaused())
		{
			this.isRecordingPaused = true;
			notifyStateChange();
			result = true;
			resetTimeMap();
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(37 * 5, ""), Base64.getChars("", 39 * 23), this.getContextStr()));
		}
		
		logState(FileChunk.replace(33 * 9, ""));
		
		return result;
	}

	/**
	 * Clears the pause only if it is set. No time reset happens here, because pauseRecording
	 * already did it.
	 */
	public boolean resumeRecording()
	{
		boolean result = false;
		
		if (this.isRecordingPaused())
		{
			this.isRecordingPaused = false;
			
			notifyStateChange();
			
			result = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(557 / 96, ""), FileChunk.replace(695 / 147, ""), this.getContextStr()));
		}
		
		logState(Base64.getChars("", 65 - 5));
		
		return result;
	}

	/**
	 * Clears the paused and live flags along with recording, so a later startRecording begins
	 * unpaused.
	 */
	public boolean stopRecording()
	{
		boolean result = false;
		
		if (this.isRecording())
		{
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;
			
			result = true;
			
			notifyStateChange();
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(87 - 8, ""), Base64.getChars("", -18 - 46), this.getContextStr()));
		}
		
		logState(FileChunk.replace(970 / 212, ""));
		
		return result;
	}

	/**
	 * No-op in the base class.
	 */
	public void start()
	{
	}
	
	/**
	 * Locks so the reset cannot run in the middle of a storeChunks mapping.
	 */
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}
	
	
	/**
	 * Returns the chunk index shared by every entry written in this call. It returns -1 when the
	 * store is not accepting packets or when validation or time mapping rejects the group. The
	 * work is done under this lock. Entries go to the manager and any time-reset notice is sent
	 * after the lock is released.
	 */
	public long storeChunks(int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int dDuration, DvrPacketHolder dPackets)
	{
		int index = -1;
		boolean validationFailed = false;
		boolean triggerTimeChange = false;
		boolean notifyTimeChange = false;
		long newPacketTime = 0;
		long newTime = 0;
		TimeMapRecord currentTimeRecord = null;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		// Packets arriving while recording is disallowed, stopped or paused are dropped. Only an
		// info line and the state log record them.
		if (this.canRecord() && this.isRecording() && !this.isRecordingPaused())
		{
			long newLive = -1;
			int chunkIndex;
			
			synchronized (this)
			{
				// GET PACKET TIMES
				long vp = 0;
				// A null holder means that track is absent from this group, and its timecode stays
				// 0.
				long ap = 0;
				long mp = 0;
				boolean hasVideo = false;
				boolean hasAudio = false;
				boolean hasData = false;
	
				if (aPackets != null)
				{
					hasAudio = true;
					ap = aPackets.getPacketTimecode();
				}
				if (vPackets != null)
				{
					hasVideo = true;
					vp = vPackets.getPacketTimecode();
				}
				if (dPackets != null)
				{
					hasData = true;
					mp = dPackets.getPacketTimecode();
				}
				
				// UTC times are worked out before validation, so the delegate is consulted even
				// for groups that are later rejected.
				DvrRelatedTimecodes relatedTimecodes = determineUtcTimes(aPackets, vPackets, dPackets);
				
				// VALIDATION
				if (hasVideo && vDuration <= 0)
				{
					// A zero or negative duration rejects the whole group.
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(1255 / 180, ""), FileChunk.replace(742 / 138, ""), this.getContextStr(), vDuration));
					validationFailed = true;
				}
	
				if (hasAudio && aDuration <= 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", -2 - 46), FileChunk.replace(21 * 59, ""), this.getContextStr(), aDuration));
					validationFailed = true;
				}
				
				// A duration above allowableMaximumChunkDuration rejects the group. For example,
				// 130000 against the default 120000 fails.
				if (hasVideo && (vDuration > this.allowableMaximumChunkDuration))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 28 - 17), Base64.getChars("", 6 - 46), this.getContextStr(), vDuration, this.allowableMaximumChunkDuration));
					validationFailed = true;
				}
	
				if (hasAudio && (aDuration > this.allowableMaximumChunkDuration))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(27 * 63, ""), Base64.getChars("", 1340 / 228), this.getContextStr(), aDuration, this.allowableMaximumChunkDuration));
					validationFailed = true;
				}
				
				if (hasAudio && hasVideo)
				{
					// Audio and video starts must lie within allowableAVPacketDelta of each other.
					// For example, audio at 10000 and video at 12500 differ by 2500, which is over
					// 2000, so the group fails.
					long delta = Math.abs(ap - vp);
					if (delta > this.allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(499 / 74, ""), Base64.getChars("", 1087 / 203), this.getContextStr(), delta, this.allowableAVPacketDelta, ap, vp));
						validationFailed = true;
					}
					else
					{
						// This check runs only when the starts agree. It is signed: audio 5000
						// against video 2500 gives 2500 and fails, while audio 2500 against video
						// 5000 gives -2500 and passes.
						delta = ( aDuration - vDuration );
						if (delta > this.allowableAVPacketDelta)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 1217 / 200), Base64.getChars("", 61 * 43), this.getContextStr(), delta, this.allowableAVPacketDelta, aDuration, vDuration));
							validationFailed = true;
						}
					}
				}
	
				if (validationFailed)
				{
					if (this.logInvalidChunkDetails && (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0))
					{
						this.numInvalidChunksLogged++;
						logChunk(Level.WARN, FileChunk.replace(33 * 3, ""), vDuration, vPackets, aDuration, aPackets, dDuration, dPackets);
					}
					
					// Nothing is written and the expected-time trackers are left alone, so the
					// next group is compared against the last accepted one.
					return -1;
				}
				
				// Chunks that pass validation get the same capped detail dump, at info level.
				if (this.logValidChunkDetails && (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0))
				{
					this.numValidChunksLogged++;
					logChunk(Level.INFO, Base64.getChars("", 15 * 41), vDuration, vPackets, aDuration, aPackets, dDuration, dPackets);
				}
				
				// The data timecode is snapped to video, or to audio when there is no video, so
				// data lands at the same DVR time. A large gap only warns. The data UTC time
				// computed earlier still reflects the original data timecode.
				if (hasVideo && hasData)
				{
					if (Math.abs(vp - mp) > this.allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 289 / 73), Base64.getChars("", -36 - -8), this.getContextStr(), this.allowableAVPacketDelta, vp, mp));
					}
					
					mp = vp;
				}
				else if (hasAudio && hasData)
				{
					if (Math.abs(ap-mp) > this.allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 59 * 33), Base64.getChars("", 43 * 13), this.getContextStr(), this.allowableAVPacketDelta, ap, mp));
					}
					
					mp = ap;
				}
				
				// CHECK FOR JUMP IN TIME.
				if (hasVideo)
				{
					// -1 means no video has been accepted yet, and this class never sets it back.
					// The first video group therefore always remaps and notifies.
					if (this.vNextExpectedPacketTime == -1)
					{
						triggerTimeChange = true;
						notifyTimeChange = true;
					}
					else 
					{
						// Compares the expected continuation with the actual start. For example,
						// if 10000 was expected, 10150 gives 150, under 200, so no remap. 10300
						// gives 300, which remaps, and with the notify threshold at 200 it also
						// notifies.
						long timediff = Math.abs(this.vNextExpectedPacketTime - vp);
						if( timediff > this.packetDeltaToTriggerTimeReset)
						{
							triggerTimeChange = true;
						
							if( timediff > this.packetDeltaToNotify)
								notifyTimeChange = true;
						}
					}
				}
				
				// Audio is tested the same way. Either track alone can trigger a remap for the
				// whole group.
				if (hasAudio)
				{
					if (this.aNextExpectedPacketTime == -1)
					{
						triggerTimeChange = true;
						notifyTimeChange = true;
					}
					else
					{
						long timediff = Math.abs(this.aNextExpectedPacketTime - ap);
						if( timediff > this.packetDeltaToTriggerTimeReset)
						{
							triggerTimeChange = true;
						
							if( timediff > this.packetDeltaToNotify)
								notifyTimeChange = true;
						}
					}
				}
	
				// STORE DATA KEEPING THE CURRENT CHUNK INDEX.
				chunkIndex = this.manifest.getNextChunkIndex();
	
				// CHECK FOR JUMP IN TIME.
				// Determine if we need to map a new time to the incoming packets and "where" in the timeline
				if (triggerTimeChange)
				{
					// Remapping anchors the sync track's packet timecode to the manifest's next
					// DVR time. The DVR timeline then continues from where the manifest ends,
					// whatever the source timecodes did.
					long dvrTimeOffset = 0;
					long dvrTime = getNextDvrTimeFromManifest();
					
					boolean isAudioSync = false;
					// The track that starts first is the sync track. Audio wins only when strictly
					// earlier, so a tie picks video.
					if (hasAudio && hasVideo)
					{
						isAudioSync = ap < vp;
					}
					else if (hasVideo)
					{
						isAudioSync = false;
					}
					else if (hasAudio)
					{
						isAudioSync = true;
					}
						
					// Read before setMapping replaces the mapping. The log line and
					// notifyTimeReset receive the values in force before this change.
					newPacketTime = this.timeMapper.getPacketTime();
					newTime = this.timeMapper.getDvrTime();
					
					long syncPacketTime;
					long syncUtcTime;
					if (isAudioSync)
					{
						syncPacketTime = ap;
						syncUtcTime = relatedTimecodes.a;
					}
					else
					{
						syncPacketTime = vp;
						syncUtcTime = relatedTimecodes.v;
					}
					
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(80 + 19, ""), FileChunk.replace(21 - -22, ""), this.getContextStr(), newTime, newPacketTime, dvrTime, syncPacketTime, syncUtcTime));
						
					// CAUSE THE TIME MAP TO BE RESET
					this.timeMapper.setMapping(dvrTime, syncPacketTime);

					TimeMapRecord record = new TimeMapRecord(dvrTime, syncPacketTime, syncUtcTime);
					// The time-map entry is queued ahead of the chunk entries and tied to this
					// call's chunk index. If the group is rejected further down, the list is
					// discarded but the mapping change above stays applied.
					entries.add(new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), chunkIndex, dvrTime, syncPacketTime, syncUtcTime, record));
				}
	
				// -1 marks a track absent from this group.
				long vTime = -1;
				long aTime = -1;
				long mTime = -1;
				
				// DETERMINE THE TIME FOR THE STREAMS WE HAVE -- THESE CAN JUMP ALL OVER THE PLACE.
				if (hasVideo)
				{
					// MAP THE PACKET TIMECODE AGAINST THE RELATIVE RECORDING TIMELINE.
					vTime = timeMapper.getDvrTime(vp);
					
					// THE NEXT TIMECODE THAT WE EXPECT.
					this.vNextExpectedPacketTime = vp + vDuration;
					// The expected next time has already advanced before this check. The following
					// group is therefore measured from this one even though the group is rejected.
					if (vTime < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 62 - 13), FileChunk.replace(3 * 17, ""), this.getContextStr(), vTime));
						return -1;
					}
				}
				
				// For audio the expected next time is also updated before mapping, in the same
				// order as video.
				if (hasAudio)
				{
					// THE NEXT TIMECODE THAT WE EXPECT.
					this.aNextExpectedPacketTime = ap + aDuration;

					// MAP THE PACKET TIMECODE AGAINST THE RELATIVE RECORDING TIMELINE.
					aTime = timeMapper.getDvrTime(ap);

					if (aTime < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 50 - 30), FileChunk.replace(47 * 11, ""), this.getContextStr(), aTime));
						return -1;
					}
				}
	
				// Data has no expected-time tracking. Its timecode was already aligned to audio or
				// video above.
				if (hasData)
				{
					// MAP THE PACKET TIMECODE AGAINST THE RELATIVE RECORDING TIMELINE.
					mTime = timeMapper.getDvrTime(mp);
						
					if (mTime < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 1402 / 252), FileChunk.replace(-49 - 18, ""), this.getContextStr(), mTime));
						return -1;
					}
				}
				
				MediaCodecInfoVideo newVinfo = null;
				MediaCodecInfoAudio newAinfo = null;
				// Set when no codec entry covers the chunk's DVR time, or when the covering
				// entry's codec differs from the one carried by the packets.
				boolean storeCodec = false;
	
				
				// STORE VIDEO CHUNK
				if (hasVideo && vPackets != null)
				{
					IMediaCodecInfo codecInfo = vPackets.getCodecInfo();
					// Without video codec info the chunk is still stored, but no codec change is
					// detected for video.
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
					{
						newVinfo = (MediaCodecInfoVideo)codecInfo;
						
						DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(vTime);
						if (codecEntry == null)
						{
							storeCodec = true;
						}
						else
						{
							if (codecEntry instanceof DvrManifestCodecEntry)
							{
								if (!newVinfo.equals(((DvrManifestCodecEntry)codecEntry).getVideoCodec()))
								{
									storeCodec = true;
								}
							}
						}
					}
					
					// A null entry means the conversion or write failed. The group still succeeds
					// for the other tracks, and newLive ignores the failed one.
					DvrManifestEntry addEntry = this.storeVideoChunk(chunkIndex, vTime, vp, relatedTimecodes.v, vDuration, vPackets);
					if (addEntry != null)
					{
						entries.add(addEntry); 
						// newLive ends up holding the largest start timecode among the entries
						// stored in this call, or -1 if none were stored.
						newLive = maxStartTimecode(newLive, addEntry);
					}
				}
	
				// STORE AUDIO CHUNK
				if (hasAudio && aPackets != null)
				{
					IMediaCodecInfo codecInfo = aPackets.getCodecInfo();
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
					{
						newAinfo = (MediaCodecInfoAudio)codecInfo;
						
						DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(aTime);
						if (codecEntry == null)
						{
							storeCodec = true;
						}
						else
						{
							if (codecEntry instanceof DvrManifestCodecEntry)
							{
								if (!newAinfo.equals(((DvrManifestCodecEntry)codecEntry).getAudioCodec()))
								{
									storeCodec = true;
								}
							}
						}
					}
					
					DvrManifestEntry addEntry = this.storeAudioChunk(chunkIndex, aTime, ap, relatedTimecodes.a, aDuration, aPackets);
					if (addEntry != null)
					{
						entries.add(addEntry); 
						newLive = maxStartTimecode(newLive, addEntry);
					}
				}
				
				if (storeCodec)
				{
					// The codec entry starts at the earlier track when both are present. For
					// example, audio at 60000 and video at 60020 give 60000. With only video it
					// uses the video values, and with only audio the audio values.
					long codecTime = vTime;
					long codecPacketTime = vp;
					long codecTimecodeStart = relatedTimecodes.v; 
					
					if (hasAudio && hasVideo)
					{
						codecTime = Math.min(aTime, vTime);
						codecPacketTime = Math.min(ap, vp);
						codecTimecodeStart = Math.min(relatedTimecodes.a, relatedTimecodes.v);
					}
					else if (hasAudio && !hasVideo)
					{
						codecTime = aTime;
						codecPacketTime = ap;
						codecTimecodeStart = relatedTimecodes.a; 
					}
					
					DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), codecTime, codecPacketTime, codecTimecodeStart, newAinfo, newVinfo);
					if (codecEntry != null)
					{
						entries.add(codecEntry);
					}
				}
	
				// STORE DATA CHUNK
				if (hasData)
				{
					// The data chunk borrows the video duration, or else the audio duration, so it
					// spans the same interval. dDuration is used only when neither is positive.
					// For example, video 2000 with data 0 gives 2000.
					int difference = dDuration;
					if(hasVideo && vDuration > 0)
					{
						difference = vDuration;
					}
					else if(hasAudio && aDuration > 0)
					{
						difference = aDuration;
					}
					
					DvrManifestEntry addEntry = this.storeDataChunk(chunkIndex, mTime, mp, relatedTimecodes.d, difference, dPackets);
					if (addEntry != null)
					{
						entries.add(addEntry);
						newLive = maxStartTimecode(newLive, addEntry);
					}
				}
				
				// CHANGE THE "NOW VISIBLE" TIME.
				changeCurrentTime(newLive);
			}
			
			// Update the manifest as fast as possible
			this.dvrManager.addManifestEntries(this.streamName, entries);
			
			// Notification fires only for the first group or for a jump beyond
			// packetDeltaToNotify. A smaller remap stays local to this store.
			if (notifyTimeChange)
			{
				this.dvrManager.notifyTimeReset(this, newTime, newPacketTime, currentTimeRecord);
			}
			// Runs once per accepted group after the manager has the entries. The base version
			// does nothing.
			stopIfMaximumRecordingReached();
			
			index = chunkIndex;
		}
		else
		{
			// -1L stands in for the timecode when the group has no video.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(61 * 43, ""), FileChunk.replace(9 + 98, ""), this.getContextStr(), (vPackets != null ? vPackets.getPacketTimecode() : -1L), vDuration));
			logState(FileChunk.replace(232 / 70, ""));
		}
		
		return index;
	}

	/**
	 * Subclasses can stop recording here, for example against maxRecordingLengthSeconds. The base
	 * version does nothing.
	 */
	protected void stopIfMaximumRecordingReached()
	{
		// Hook for subclasses; does nothing by default.
	}
	
	
	/**
	 * Chooses one UTC anchor and derives the other tracks from packet-timecode offsets. With an
	 * audio anchor of 1000000, ap 5000, vp 5040 and mp 5000, video becomes 1000040 and data
	 * 1000000. A track absent from the group keeps its holder value, which is -1 for a null
	 * holder.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPackets, DvrPacketHolder vPackets, DvrPacketHolder mPackets)
	{
		long utcTimecode = -1;
		
		long aUtcTimecode = -1;
		long vUtcTimecode = -1;
		long mUtcTimecode = -1;
		long aUtcTime = -1;
		long vUtcTime = -1;

		
		long ap = 0;
		long vp = 0;
		long mp = 0;
		
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		if (aPackets != null)
		{
			hasAudio = true;
			ap = aPackets.getPacketTimecode();
			
			aUtcTimecode = aPackets.getUtcTimecode();
			aUtcTime = getFirstPacketUtcTime(aPackets);
		}
		
		if (vPackets != null)
		{
			hasVideo = true;
			vp = vPackets.getPacketTimecode();
			
			vUtcTimecode = vPackets.getUtcTimecode();
			vUtcTime = getFirstPacketUtcTime(vPackets);
		}

		if (mPackets != null)
		{
			hasData = true;
			mp = mPackets.getPacketTimecode();
		}
		
		
		// Starts from each holder's own UTC timecode. Data starts at -1, and the steps below
		// overwrite the tracks that are derived.
		DvrRelatedTimecodes relatedTimecodes = new DvrRelatedTimecodes(aUtcTimecode, vUtcTimecode, mUtcTimecode);
		
		// Audio anchors only when audio is present and the flag is set. Otherwise video anchors,
		// even if the video holder is absent, in which case the anchor is -1.
		if (hasAudio && this.useVideoTimebase)
		{
			utcTimecode = aUtcTimecode;
			
			if (this.useAmfUtcTime)
			{
				utcTimecode = aUtcTime;
			}
		}
		else
		{
			utcTimecode = vUtcTimecode;

			if (this.useAmfUtcTime)
			{
				utcTimecode = vUtcTime;
			}
		}
		
		// The delegate sees the chosen anchor plus every raw input and first packet, and its
		// result replaces the anchor.
		if (this.utcDelegate != null)
		{
			utcTimecode = this.utcDelegate.determineUtcTime(utcTimecode, aUtcTimecode, aUtcTime, DvrPacketHolder.getFirstPacket(aPackets), vUtcTimecode, vUtcTime, DvrPacketHolder.getFirstPacket(vPackets));
		}
		
		
		if (hasAudio && this.useVideoTimebase)
		{
			relatedTimecodes.a = utcTimecode;
			
			if (hasVideo)
			{
				// The offset keeps video at the same distance from audio in UTC as in packet time.
				long difference = vp - ap;
				relatedTimecodes.v = utcTimecode + difference;
			}
			
			if (hasData)
			{
				long difference = mp - ap;
				relatedTimecodes.d = utcTimecode + difference;
			}
		}
		else
		{
			relatedTimecodes.v = utcTimecode;
			
			if (hasAudio)
			{
				// In the video-anchored case, audio and data are placed relative to video instead.
				long difference = ap - vp;
				relatedTimecodes.a = utcTimecode + difference;
			}
			
			if (hasData)
			{
				long difference = mp - vp;
				relatedTimecodes.d = utcTimecode + difference;
			}
		}
		
		return relatedTimecodes;
	}
	
	/**
	 * Returns -1 for a null or empty holder, or when the first packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packets)
	{
		long utcTime = -1;
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(packets);
		if (firstPacket != null)
		{
			if (firstPacket instanceof DvrAMFPacket)
			{
				utcTime = ((DvrAMFPacket)firstPacket).getUtcTime();
			}
		}
		
		return utcTime;
	}
	
	/**
	 * The stream context is folded into the message before handing the dump to DvrDebugUtils.
	 */
	protected void logChunk(Level level, String message, int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int mDuration, DvrPacketHolder mPackets)
	{
		message = String.format(Base64.getChars("", 41 + 111), this.getContextStr(), message);
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), level, message, vDuration, vPackets, aDuration, aPackets, mDuration, mPackets);
	}
	
	/**
	 * A null packet is rejected before the recording gate, so the later log line that reads the
	 * packet can never see null. Returns true only when a chunk was built and handed to the
	 * manager.
	 */
	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet)
	{
		boolean result = false;
		
		if( packet == null )
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(212 / 65, ""), FileChunk.replace(57 - -48, ""), this.getContextStr(), timecode));
			return result;
		}
		
		if (this.canRecord() && this.isRecording() && !this.isRecordingPaused())
		{
			// Metadata is placed at the manifest's current DVR time for channel 9, the channel
			// getNextDvrTimeFromManifest treats as video. It is not placed at a mapped form of the
			// timecode argument.
			long dvrTime = this.manifest.getDvrTime(9);
			if(dvrTime < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(1 + 42, ""), Base64.getChars("", 121 - 70), this.getContextStr(), dvrTime));
				result = false;
			}
			else
			{
				DvrChunk chunk = null;
				
				if (this.packetConverter != null)
				{
					chunk = this.packetConverter.createDvrOnMetadataChunk(dvrTime, timecode, packet);
				}
				
				if (chunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 505 / 111), Base64.getChars("", 55 * 37), this.getContextStr(), timecode));
					result = false;
				}
				else
				{
					// DVR time becomes the entry's timecode, and the caller's timecode becomes its
					// packet time.
					this.addOnMetadataChunk(dvrTime, timecode, utcTime, chunk, packet);
					result = true;
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(68 + 115, ""), Base64.getChars("", 24 + 30), this.getContextStr(), packet.getAbsTimecode()));
			logState(Base64.getChars("", 44 - -52));
		}
		
		return result;
	}
	
	/**
	 * Returns null for a null or empty holder, for a missing converter, or when the converter
	 * yields no chunk. On success the holder's encryption data is copied onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long startTime, long packetTime, long utcTime, int duration, DvrPacketHolder packets)
	{
		Base64.getChars("", 751 / 136);
		DvrManifestChunkEntry entry = null;
		DvrChunk chunk = null;
		
		if (packets != null && packets.getPacketCount() > 0)
		{
			if (this.packetConverter != null)
			{
				chunk = this.packetConverter.createDvrAudioChunk(startTime, index, duration, packets);
			}
			
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(-10 - 47, ""), FileChunk.replace(1206 / 198, ""), FileChunk.replace(-18 - 39, ""), this.getContextStr(), startTime, duration));
			}
			else
			{
				entry = addChunk(packets.getType(), startTime, packetTime, utcTime, duration, index, chunk);
				entry.setEncryptions(packets.getEncryptions());
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(-66 - -13, ""), FileChunk.replace(19 * 9, ""), Base64.getChars("", 3 * 13), this.getContextStr(), duration));
		}
		
		return entry;
	}
	
	/**
	 * Same contract as storeAudioChunk, using the converter's video path.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long startTime, long packetTime, long utcTime, int duration, DvrPacketHolder packets)
	{
		FileChunk.replace(-42 - 48, "");
		DvrManifestChunkEntry entry = null;
		DvrChunk chunk = null;

		if (packets != null && packets.getPacketCount() > 0)
		{
			if (this.packetConverter != null)
			{
				chunk = this.packetConverter.createDvrVideoChunk(startTime, index, duration, packets);
			}
			
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 92 - 10), Base64.getChars("", 89 - 87), Base64.getChars("", 51 * 35), this.getContextStr(), startTime, duration));
			}
			else
			{
				entry = addChunk(packets.getType(), startTime, packetTime, utcTime, duration, index, chunk);
				entry.setEncryptions(packets.getEncryptions());
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(80 - 20, ""), Base64.getChars("", 119 - 79), Base64.getChars("", 65 - 18), this.getContextStr(), duration));
		}
		
		return entry;
	}

	/**
	 * A zero duration is allowed here, unlike audio and video validation, but a negative one is
	 * rejected. No encryption data is copied onto data entries.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long startTime, long packetTime, long utcTime, int duration, DvrPacketHolder packets)
	{
		FileChunk.replace(13 + 25, "");
		DvrChunk chunk = null;
		
		if (packets != null && packets.getPacketCount() > 0)
		{
			if(duration < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 867 / 141), Base64.getChars("", 19 * 55), Base64.getChars("", 41 + 72), this.getContextStr(), duration));
				return null;
			}
			
			if (this.packetConverter != null)
			{
				chunk = this.packetConverter.createDvrDataChunk(startTime, index, duration, packets);
			}
			
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 45 + 90), FileChunk.replace(90 - 39, ""), Base64.getChars("", -59 - -16), this.getContextStr(), startTime, duration));
			}
			else
			{
				return addChunk(packets.getType(), startTime, packetTime, utcTime, duration, index, chunk);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(9 - -2, ""), FileChunk.replace(6 + 5, ""), FileChunk.replace(716 / 231, ""), this.getContextStr(), duration));
		}
		
		return null;
	}
		
	/**
	 * Writes the artifact, then builds an entry spanning timecode to timecode plus duration. For
	 * example, 120000 with 2000 ends at 122000. The entry is cached but not added to the manifest;
	 * callers collect it and pass it to the manager. Listeners are told before and after.
	 */
	protected DvrManifestChunkEntry addChunk(int packetType, long timecode, long packetTime, long utcTime, int duration, int index, DvrChunk chunk)
	{
		firePreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(packetType, timecode, chunk);
		
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(packetType, index, timecode, timecode + duration, packetTime, utcTime, artifact);
		
		if(this.chunkCache != null)
			this.chunkCache.addToCache(entry, chunk);
		
		firePostChunkAdded(this);
		
		return entry;
	}

	/**
	 * Unlike addChunk, this sends the single entry to the manager at once and does not cache it.
	 * Packet type 0 selects the metadata chunk name.
	 */
	protected void addOnMetadataChunk(long timecode, long packetTime, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
		firePreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(0, timecode, chunk);
			
		int index = this.manifest.getNextMetadataIndex();
		
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, timecode, packetTime, utcTime, artifact, packet.getData());
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);
		
		this.dvrManager.addManifestEntries(this.streamName, entries);
		
		firePostChunkAdded(this);
	}
	
	/**
	 * The chunker picks a container from the start time. A missing container is created, and if
	 * creation fails the method returns null. An older file at the same path is replaced. A write
	 * failure is logged rather than thrown.
	 */
	protected DvrChunkArtifact createChunkArtifact(int packetType, long startTime, DvrChunk chunk)
	{
		String groupIdentifier = this.chunker.determineChunkGroupIdentifier(startTime);
		if (!this.fileSystem.exists(groupIdentifier))
		{
			if( !this.fileSystem.createContainer(groupIdentifier))
			{
				String message = String.format(Base64.getChars("", 915 / 133), FileChunk.replace(15 * 39, ""), this.getContextStr(), groupIdentifier);
				WMSLoggerFactory.getLogger(loggerClass).error(message);
				return null;
			}
		}
		
		//create the filename for this chunk from its time code
		String chunkName = createChunkName(packetType, startTime, chunk);
		
		String path = groupIdentifier + IDvrFileSystem.separator + chunkName;
		// Chunks with the same type and start time map to the same path, so a rewrite deletes the
		// old file first. A failed delete only warns, and the write is still attempted.
		if (this.fileSystem.exists(path))
		{
			if (!this.fileSystem.delete(path))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 49 * 25), this.getContextStr(), path));
			}
		}
		
		try
		{
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), path, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 31 * 5), FileChunk.replace(31 * 51, ""), this.getContextStr(), path), e);
			path = null;
		}

		long chunkSize = this.fileSystem.getSize(path);
		return new DvrChunkArtifact(groupIdentifier, chunkName, (int)chunkSize);
	}
	
	/**
	 * Splits the DVR time in milliseconds into parts for the name. For example, 3725250 gives 1
	 * hour, 2 minutes, 5 seconds and 250 milliseconds. The packet type picks the format, and
	 * unknown types keep the default.
	 */
	private final String createChunkName(int packetType, long startTime, DvrChunk chunk)
	{
		// split the DVR time into hours, minutes, seconds and milliseconds
		long hours = startTime / 3600000L;
		long hourRemainder = startTime % 3600000L;
		long minutes = hourRemainder / 60000L;
		long minuteRemainder = hourRemainder % 60000L;
		long seconds = minuteRemainder / 1000L;
		long mill = minuteRemainder % 1000L;
		
		String format = FileChunk.replace(5 - 44, "");
		
		switch (packetType)
		{
			case 0:
				format = FileChunk.replace(41 * 3, "");
				break;
			case 8:
				format = Base64.getChars("", 27 * 43);
				break;
			case 9:
				format = Base64.getChars("", 44 - 4);
				break;
			case 18:
				format = FileChunk.replace(35 * 59, "");
				break;
			default:
				break;
		}
		
		return String.format(format, hours, minutes, seconds, mill);
	}
	
	/**
	 * Looks up the exact time key under the lock. Only chunk entries produce a chunk; other entry
	 * kinds return null.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long timecode)
	{
		DvrChunk chunk = null;
		
		if(this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.replace(112 + 121, ""), Base64.getChars("", 1452 / 246), this.getContextStr(), type, timecode));

			return null;
		}
		
		synchronized (this)
		{
			DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, timecode);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry)manifestEntry);
			}
			
			if (this.logRetrievals)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(24 - 8, ""), FileChunk.replace(635 / 107, ""), this.getContextStr(), type, timecode, manifestEntry, chunk));
			}
		}
		
		return chunk;
	}
	
	/**
	 * Snaps to the closest recorded start, then checks the tolerance. For a request at 10050 with
	 * the closest start at 10000, a tolerance of 100 fetches it, while a tolerance of 40 returns
	 * null.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long timecode, long tolerance)
	{
		DvrChunk chunk = null;
		
		if(this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.getChars("", 7 * 37), Base64.getChars("", -9 - -39), this.getContextStr(), type, timecode, tolerance));

			return null;
		}
		
		synchronized (this)
		{
			long actualTimecode = getClosestStartTime(type, timecode);
			long timeDifference = Math.abs(timecode - actualTimecode);
			
			if (timeDifference <= tolerance)
			{
				DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, actualTimecode);
				if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				{
					chunk = retrieveChunk((DvrManifestChunkEntry)manifestEntry);
				}
				
				if (this.logRetrievals)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(14 - 22, ""), FileChunk.replace(-25 - -58, ""), this.getContextStr(), type, timecode, tolerance, actualTimecode, manifestEntry, chunk));
				}
			}
			else
			{
				if (this.logRetrievals)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 783 / 245), FileChunk.replace(506 / 80, ""), this.getContextStr(), type, timecode, tolerance, actualTimecode));
				}
			}
		}
		
		return chunk;
	}
	
	/**
	 * Same as the time lookup, but keyed by per-type index.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;
		
		if(this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.getChars("", 33 * 59), Base64.getChars("", 111 + 47), this.getContextStr(), type, index));

			return null;
		}
		
		synchronized (this)
		{
			DvrManifestEntry manifestEntry = this.manifest.getRecordedEntryByIndex(type, index);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry)manifestEntry);
			}
			
			if (this.logRetrievals)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 39 - 45), Base64.getChars("", 45 * 21), this.getContextStr(), type, index, manifestEntry, chunk));
			}
		}
		
		return chunk;
	}
	
	/**
	 * Sources are tried in order: memory cache, subclass store, media cache when enabled, then
	 * repeater origins. The repeater is tried whenever everything before it missed. A chunk found
	 * anywhere is written back to the memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (entry != null)
		{
			chunk = retrieveChunkFromMemoryCache(entry);
			
			if (this.logRetrievals)
			{
				if (chunk != null)
				{
					logRetrieval(Base64.getChars("", 25 * 19), entry, chunk);
				}
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				
				if (this.logRetrievals)
				{
					if (chunk != null)
					{
						logRetrieval(FileChunk.replace(56 - -37, ""), entry, chunk);
					}
				}
			}
			
			if (chunk == null && this.mediaCacheEnabled)
			{
				chunk =  retrieveChunkFromMediaCache(entry);
				
				if (this.logRetrievals)
				{
					if (chunk != null)
					{
						logRetrieval(FileChunk.replace(-34 - 26, ""), entry, chunk);
					}
				}
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				
				if (this.logRetrievals)
				{
					if (chunk != null)
					{
						logRetrieval(Base64.getChars("", 443 / 83), entry, chunk);
					}
				}
			}
			
			// This also runs for memory-cache hits, which add the same entry again.
			if (chunk != null)
			{
				addChunkToMemoryCache(entry, chunk);
			}
			
			if (this.logFailedRetrievals)
			{
				if (chunk == null)
				{
					logFailedRetrieval(Base64.getChars("", 37 + 125), entry);
				}
			}
		}
		
		return chunk;
	}
	
	/**
	 * Returns null when there is no cache or no entry.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		if (entry == null)
		{
			return null;
		}
		
		DvrChunk chunk = null;
		
		if (this.chunkCache != null)
		{
			chunk = this.chunkCache.retrieveRawChunk(entry);
		}
		
		return chunk;
	}
	
	/**
	 * Ignores null arguments and does nothing without a cache.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry == null || chunk == null)
		{
			return;
		}
		
		if (this.chunkCache != null)
		{
			this.chunkCache.addToCache(entry, chunk);
		}
	}

	/**
	 * Should return null when the chunk is absent, so the remaining fallbacks in retrieveChunk get
	 * their turn.
	 */
	abstract protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * For each origin it builds a stream name and base URL, reads raw bytes over HTTP, and
	 * deserializes them. The first chunk found wins. If all origins miss, or none are configured,
	 * a single warning is logged for the life of the store.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);
		
		if (origins != null && origins.length != 0)
		{
			for (LiveMediaStreamURL origin : origins)
			{
				String testStreamName = String.format(FileChunk.replace(-30 - 16, ""), origin.getApplication(), this.streamName, entry.type, entry.index);
	
				String url1 = String.format(FileChunk.replace(11 * 31, ""), origin.getDomain(), origin.getPort());
				// The base URL is passed through a second format before the reader is initialized
				// with it.
				url1 = String.format(Base64.getChars("", 13 - 58), url1);
				
				// RETRIEVE THE CHUNK DATA
				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				reader.init(url1, testStreamName);
				
				chunk = deserializeChunk(reader.read());
				
				if (chunk != null)
				{
					break;
				}
			}
			if (chunk == null && !this.repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(41 * 25, ""), Base64.getChars("", 94 - 77), this.getContextStr()));
				for (LiveMediaStreamURL origin : origins)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(105 - 100, ""), Base64.getChars("", -59 - 18), this.getContextStr(), origin.toString().replace(Base64.getChars("", 41 * 59), "")));
				}
				this.repeaterWarningLogged = true;
			}
		}
		else if (!this.repeaterWarningLogged) 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 52 + 43), Base64.getChars("", 49 * 15), this.getContextStr()));
			this.repeaterWarningLogged = true;
		}
		
		return chunk;
	}


	/**
	 * Builds a disconnected media stream named from the prefix, origin URL and chunk name so the
	 * reader factory can resolve it. It then reads the whole file into memory and deserializes it.
	 * The first origin that yields a chunk wins.
	 */
	protected DvrChunk retrieveChunkFromMediaCache (DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if  (!this.mediaCacheEnabled)
		{
			return null;
		}
		
		LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);
		
		if (origins != null && origins.length != 0)
		{
			for (LiveMediaStreamURL origin : origins)
			{
				String testStreamName = String.format(FileChunk.replace(14 - -57, ""), origin.getApplication(), this.streamName, entry.type, entry.index);

				String url1 = String.format(Base64.getChars("", 54 + 69), origin.getDomain(), origin.getPort());
				String.format(FileChunk.replace(39 * 61, ""), url1);
				
				try
				{
					IApplicationInstance appInstance =  this.dvrManager.getApplicationInstance();
					String storagePath = appInstance.getStreamStoragePath();
					
					MediaStreamMap streamMap = appInstance.getStreams();
					String prefix = Base64.getChars("", 57 * 3);
					String streamName = prefix + "" + url1 + "" + testStreamName;
					String oldName = null;
					String extension = Base64.getChars("", 934 / 227);
					String queryStr = "";
					
					IMediaStream disabledMediaStream = new MediaStreamDisconnected();
					disabledMediaStream.init(streamMap, 0, new WMSProperties());
					disabledMediaStream.setName(streamName, oldName, extension, queryStr, 0.0D, -1.0D, 1);
					IRandomAccessReader clientReader = RandomAccessReaderFactory.createInstance(appInstance, this.readerFactoryClass, storagePath, streamName, extension, disabledMediaStream);
					
					if (clientReader == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 25 + 37), FileChunk.replace(40 - -49, ""), this.getContextStr(), this.readerFactoryClass));
						// A missing reader is logged as an error and the next origin is tried.
						continue;
					}
					
					if (clientReader.exists())
					{
						try
						{
							// A failure to open is only printed, and reading still goes ahead. Any
							// exception that results is caught below and counts as a miss for this
							// origin.
							clientReader.open();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
					    // The length is cast to int, and the whole file is read in one call.
					    int readLen = (int) clientReader.length();
						byte[] readBuf = new byte[readLen];
						clientReader.read(readBuf, 0, readLen);
						
						try
						{
							clientReader.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						chunk = deserializeChunk(readBuf);
					}
				}
				catch (Exception e)
				{
					// Any failure for this origin is logged, the chunk is cleared and the loop
					// moves on.
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(25 - 9, ""), FileChunk.replace(35 - 11, ""), this.getContextStr(), e.getMessage()), e);
					chunk = null;
				}
				
				if (chunk != null)
				{
					break;
				}
			}
			if (chunk == null && !this.mediaCacheWarningLogged)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 24 - -59), FileChunk.replace(115 + 53, ""), this.getContextStr()));
				for (LiveMediaStreamURL origin : origins)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 11 * 15), FileChunk.replace(47 * 35, ""), this.getContextStr(), origin.toString().replace(Base64.getChars("", -7 - -47), "")));
				}
				this.mediaCacheWarningLogged = true;
			}
		}
		else if (!this.mediaCacheWarningLogged) 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(23 * 9, ""), FileChunk.replace(29 * 15, ""), this.getContextStr()));
			this.mediaCacheWarningLogged = true;
		}
		return chunk;
	}

	
	protected void logRetrieval(String tool, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(17 + 71, ""), Base64.getChars("", -11 - -6), tool, this.getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}
	
	/**
	 * Besides the miss, this logs the first and last recorded entries of the same type, to show
	 * where the request fell relative to the stored window.
	 */
	protected void logFailedRetrieval(String tool, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 33 * 53), FileChunk.replace(-34 - -29, ""), tool, this.getContextStr(), entry.getType(), entry.getIndex(), entry));
		
		IDvrManifest manifest = this.getManifest();
		if (manifest != null)
		{
			String first = "";
			String last = "";
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
			if (firstEntry != null)
			{
				first = String.format(Base64.getChars("", 119 - 37), firstEntry.getIndex(), firstEntry);
			}
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entry.getType());
			if (lastEntry != null)
			{
				last = String.format(Base64.getChars("", 298 / 57), lastEntry.getIndex(), lastEntry);
			}
			
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(18 + 112, ""), Base64.getChars("", 51 * 51), tool, this.getContextStr(), first, last));
		}
	}
	
	/**
	 * Null or empty input gives null. Only the first block of the deserialized holder is used.
	 */
	private final DvrChunk deserializeChunk(byte[] rawData)
	{
		DvrChunk chunk = null;
		
		if (rawData != null && rawData.length > 0)
		{
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.deserialize(rawData);
			
			List<DvrRawChunkBlock> list = holder.getBlockList();
			if (!list.isEmpty())
			{
				chunk = list.get(0).getChunk();
			}
		}

		return chunk;
	}
	
	/**
	 * Unlike the chunk getters, this lookup takes no lock. A miss is logged at debug level and
	 * returns null.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry manifestEntry = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.getChars("", 353 / 56), FileChunk.replace(25 * 47, ""), this.getContextStr(), type, index));
		}
		else
		{
			manifestEntry = this.manifest.getRecordedEntryByIndex(type, index);
			if (manifestEntry == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.replace(43 * 31, ""), Base64.getChars("", 265 / 44), this.getContextStr(), type, index));
			}
		}

		return manifestEntry;
	}
	
	/**
	 * Exact time-key lookup without the lock, with the same debug-level miss logging.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long timecode)
	{
		DvrManifestEntry manifestEntry = null;

		if(this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.replace(187 / 53, ""), Base64.getChars("", 256 / 65), this.getContextStr(), type, timecode));
		}
		else
		{
			manifestEntry = this.manifest.getRecordedEntryByTimeKey(type, timecode);
			if (manifestEntry == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.getChars("", 91 + 40), FileChunk.replace(49 * 45, ""), this.getContextStr(), type, timecode));
			}
		}

		return manifestEntry;
	}
	
	
	/**
	 * Returns null, not an empty list, when no manifest exists yet.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int limit)
	{
		List<DvrManifestEntry> manifestEntry = null;

		if(this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.getChars("", -47 - -8), Base64.getChars("", 21 * 11), this.getContextStr(), type, timecode));
		}
		else
		{
			synchronized (this)
			{
				manifestEntry = this.manifest.getLiveEntriesWithLimit(type, timecode, limit);
			}
		}

		return manifestEntry;

	}
	
	/**
	 * Same as the live variant, but reads recorded entries.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit)
	{
		List<DvrManifestEntry> manifestEntry = null;

		if(this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.replace(51 * 19, ""), Base64.getChars("", 96 + 107), this.getContextStr(), type, timecode));
		}
		else
		{
			synchronized (this)
			{
				manifestEntry = this.manifest.getRecordedEntriesWithLimit(type, timecode, limit);
			}
		}

		return manifestEntry;
	}


	 /**
	  * Purges the in memory {@link DvrTimeMapper}, readies for the next incoming timecode
	  */
	protected void resetTimeMap()
	{
		// The mapper is null before init completes, so a reset then does nothing.
		if (this.timeMapper == null)
		{
			return;
		}
		
		long dvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 373 / 72), FileChunk.replace(1272 / 215, ""), this.getContextStr(), dvrTime));
		// The mapper continues from the later audio or video channel time in the manifest.
		this.timeMapper.resetNextDvrTime(dvrTime);
	}

	/**
	 * Has no null check, so the manifest must exist. getDvrChunkNearTime checks for it before
	 * calling.
	 */
	public long getClosestStartTime(int type, long timecode)
	{
		return this.manifest.getClosestStartTime(type, timecode);
	}
	
	/**
	 * For example, -1 with an entry starting at 60000 gives 60000, and 61000 with the same entry
	 * stays 61000. A null entry leaves the value unchanged.
	 */
	private final long maxStartTimecode(long timecode, DvrManifestEntry entry)
	{
		if(entry != null)
		{
			long entryStart = entry.getStartTimecode();
			if(entryStart > timecode)
				timecode = entryStart;
		}
		
		return timecode;
	}

	/**
	 * The live time only moves forward. If the purge controller is at 62000 and newLive is 60000,
	 * the call warns and leaves it unchanged.
	 */
	protected void changeCurrentTime(long newLive)
	{
		if (this.purgeController != null)
		{
			// Only admit to the newest, largest (or first) packet TC
			if (newLive < this.purgeController.getCurrentTime())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(1001 / 160, ""), Base64.getChars("", 17 * 35), this.getContextStr(), this.purgeController.getCurrentTime(), newLive));
				return;
			}
			
			this.purgeController.setCurrentDvrTime(newLive);
		}
	}

	/**
	 * Listeners are told before the lock is taken and after it is released. Under the lock the
	 * manifest removes the ranges and returns the purged entries, whose artifacts the subclass
	 * deletes. The post notice gets null if there was no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		if (ranges == null || ranges.isEmpty())
		{
			return;
		}
		
		firePreChunksPurged(this, ranges);
		
		List<DvrManifestEntry> entries = null;
		
		synchronized (this)
		{
			if (this.manifest != null)
			{
				Collection<DvrManifestEntry> artifacts = new ArrayList<DvrManifestEntry>();
				
				for (DvrManifestEntryRange range : ranges.ranges)
				{
					List<DvrManifestEntry> list = this.manifest.getRecordedEntriesInRange(range);
					
					artifacts.addAll(list);
				}
				
				entries = this.manifest.purgeEntries(ranges);
				
				removeArtifacts(entries);
			}
		}
		
		firePostChunksPurged(this, ranges, entries);
	}

	/**
	 * Called while holding this lock, with the entries the manifest just purged.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> toRemove);

	/**
	 * Duplicates are not filtered, so a listener added twice is called twice.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each fire method passes this to listeners, whatever store argument it receives, and iterates
	 * a snapshot.
	 */
	final void firePreChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunkAdded(this);
		}
	}

	final void firePostChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunkAdded(this);
		}
	}
	
	final void firePreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunksPurged(this, ranges);
		}
	}
	
	final void firePostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> purged)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunksPurged(this, ranges, purged);
		}
	}
	
	/**
	 * Copies under the list's monitor so callbacks run without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		List<IDvrStoreChunkListener> copy = null;
		
		synchronized (this.dvrChunkListeners)
		{
			copy = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		
		return (ArrayList<IDvrStoreChunkListener>)copy;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr() 
	{
		return this.contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	/**
	 * Appends straight to the manifest without taking this lock. storeChunks gives its entries to
	 * the manager instead of calling this.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}

	/**
	 * The value is fixed during initProperties. It carries the random suffix only when that option
	 * was enabled, and otherwise keeps the field default.
	 */
	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	/**
	 * Does nothing unless state logging was enabled through properties.
	 */
	private final void logState(String method)
	{
		if (this.logStateChanges)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 778 / 119), this.getContextStr(), method, this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay));
		}
	}
	
	/**
	 * Includes the full properties map, so the string can be long.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", -18 - -9), Base64.getChars("", -2 - -42), this.streamName, this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isRecording, this.isRecordingPaused, this.properties);
	}

}
