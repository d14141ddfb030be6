/*
 * Packages one live stream into numbered chunks for HTTP delivery. It keeps a sliding window of
 * finished chunks, manifest XML strings, two bootstrap (ABST) boxes that list the chunks, and a
 * list of repeater holders with consecutive sequence numbers. Packets enter through
 * internalHandlePacket and go to a SanJosePacketHandler that has this object set as its chunk
 * writer. A chunk must be built in order: startChunk, then addToChunk or setMetaData for its
 * content, then endChunk. Content runs addToChunk, sortTS (audio/video interleaving by timecode),
 * encryptTS (a one-holder delay) and addToChunkTS, which appends to the open chunk and to the
 * repeater list. The finished-chunk map, repeaters, playlist strings and ABST fields are shared
 * with readers under `lock`, while the open chunk, holder queues and encryptor are used without
 * it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{				
	/**
	 * Stream mode values. They are only stored here and handed on to chunks and repeater holders
	 * by startChunk and startChunkTS.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Largest number of finished chunks kept in `chunks`. When a chunk ends, trimChunks drops the
	 * lowest keys until the count is back at this value.
	 */
	private int playlistSize = 10;
	/**
	 * isPlaylistReady reports true once at least this many finished chunks are held.
	 */
	private int minReadyChunks = 1;
	/**
	 * Chunk-end info lines are logged only for chunk indexes up to this value. Zero logs every
	 * chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of fragments listed in the start ABST; the full ABST lists one more. With 10 chunks
	 * and a window of 4, the start box begins at position 6 (4 fragments) and the full box at
	 * position 5 (5 fragments).
	 */
	private int abstWindow = 4;
	/**
	 * Repeater holders are kept while their chunk id is at least the latest finished chunk id
	 * minus this window.
	 */
	private int repeaterWindow = 4;
	/**
	 * Chunking settings from here down to packetSortTime are not used in this class's own logic.
	 * configurePacketHandler copies them into the packet handler.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLog = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init asks the HTTP streamer context for a server-generated key and builds the key
	 * URL from this value. When null, encryption info comes from
	 * LiveStreamPacketizerSanJoseUtils.getEncInfo instead.
	 */
	private String encKeyStr = null;
	/**
	 * Secret used to convert the encryption key into repeater bytes in init, and back into a key
	 * in startChunkTS.
	 */
	private String repeaterKeyStr = null;
	private boolean enabled = true;
	private boolean logBlockStats = false;
	private String titleStr = null;
	/**
	 * Copied onto every chunk created in startChunkTS.
	 */
	private boolean cacheable = false;

	/**
	 * Guards chunks, repeaters, playlist strings and ABST fields. getLock exposes it so outside
	 * readers can hold it across several calls.
	 */
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by chunk index. The TreeMap keeps keys sorted, so firstKey is the
	 * oldest chunk held and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by startChunk before use, so the first chunk gets index 1. resetStream does not
	 * reset it, so indexes keep rising across resets.
	 */
	private int chunkCounter = 0;
	
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * abstFull and abstStart are replaced together in updateAbst and carry the same bootstrap
	 * version, which is also stored in abstVersion.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	private int abstVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the repeater-key conversion in startChunkTS run at most once for the life of this
	 * packetizer.
	 */
	private boolean keyApplied = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Sequence number for the next repeater holder. Every add to `repeaters` uses it and
	 * increments it by one, and trimming only removes from the front, so sequences in the list
	 * stay consecutive. getRepeaterItemsSanJose depends on that.
	 */
	private long repeaterSeq = 0;
	private List<SanJoseRepeaterHolder> repeaters = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * Set by startChunk. sortTS skips audio/video interleaving while either codec is still -1.
	 */
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * Holder waiting to be written. encryptTS always writes the previous holder, so the encryptor
	 * can be told whether a block is the last one of the chunk.
	 */
	private SanJoseTSHolder pendingHolder = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Queues that hold audio and video holders back until sortTS can release them in timecode
	 * order.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	/**
	 * Incremented once per updateAbst that runs with chunks present; used as the bootstrap info
	 * version.
	 */
	private int abstSequence = 0;
	/**
	 * Largest size the repeater list has reached after trimming, reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Estimated from the first chunk seen with data, as dataSize * 8 * 1000 / duration. For
	 * example, 1,250,000 bytes over a duration of 10000 gives 1,000,000. It is computed once and
	 * stays fixed after that.
	 */
	private int bitrate = 0;

	/**
	 * Stays empty unless a session property is enabled. In that case init sets it to a fixed
	 * prefix plus 8 random characters, and updatePlaylistStrings substitutes it into the manifest
	 * strings.
	 */
	private String sessionId = "";

	@Override
	public void init(String streamName, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// The base class must be initialised first, because getProperties on the next line reads
		// settings it sets up.
		super.init(streamName, title, appInstance, item);
		
		// Each setting passes its current value as the default. A missing key keeps the field
		// default, and when several keys are read the last one found wins. Application instance
		// properties are read after packetizer properties, so they override them.
		WMSProperties props = getProperties();	
		WMSProperties instanceProps = appInstance.getProperties();

		this.streamName = streamName;

		// The title falls back to the stream name. It becomes the movie identifier in the ABST
		// box.
		titleStr = props.getPropertyStr(Base64.getChars("", -14 - 7), titleStr);
		if (titleStr == null)
			titleStr = streamName;
		
		this.enabled = 		props.getPropertyBoolean(Base64.getChars("", 63 + 109), this.enabled);
		this.enabled = 		props.getPropertyBoolean(FileChunk.replace(55 + 120, ""), this.enabled);
		this.enabled = 		instanceProps.getPropertyBoolean(Base64.getChars("", -51 - 40), this.enabled);
		this.enabled = 		instanceProps.getPropertyBoolean(Base64.getChars("", 64 - 7), this.enabled);
		// This flag is read only from the application instance properties. It decides whether
		// getABSTStartData hands out the full or the reduced box.
		this.useFullAbst =	instanceProps.getPropertyBoolean(Base64.getChars("", 12 + 24),	useFullAbst);
						
		playlistSize = 		props.getPropertyInt(FileChunk.replace(23 - -37, ""), 				 	this.playlistSize);
		playlistSize = 		props.getPropertyInt(FileChunk.replace(629 / 184, ""),	playlistSize);
		minReadyChunks = 	props.getPropertyInt(FileChunk.replace(27 * 57, ""), 		this.minReadyChunks);
		minReadyChunks = 	props.getPropertyInt(Base64.getChars("", 758 / 121), 	this.minReadyChunks);
		logChunkLimit = 	props.getPropertyInt(FileChunk.replace(47 * 27, ""), 					this.logChunkLimit);
		logChunkLimit = 	props.getPropertyInt(Base64.getChars("", -21 - -60), 		this.logChunkLimit);
		abstWindow = 		props.getPropertyInt(Base64.getChars("", -37 - 16), 						this.abstWindow);
		abstWindow = 		props.getPropertyInt(Base64.getChars("", 11 * 29), 		this.abstWindow);
		repeaterWindow = 	props.getPropertyInt(FileChunk.replace(995 / 160, ""), 					this.repeaterWindow);
		repeaterWindow = 	props.getPropertyInt(FileChunk.replace(15 * 13, ""),	this.repeaterWindow);
		chunkDurationTarget= props.getPropertyInt(Base64.getChars("", 17 + 7), 				this.chunkDurationTarget);
		chunkDurationTarget= props.getPropertyInt(FileChunk.replace(19 * 29, ""), 	this.chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.replace(-72 + 116, ""),this.chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.getChars("", 43 * 43),this.chunkDurationTolerance);
		waitForCodecTime = 	props.getPropertyInt(Base64.getChars("", 116 + 18), 				this.waitForCodecTime);
		waitForCodecTime = 	props.getPropertyInt(Base64.getChars("", 1160 / 210), 	this.waitForCodecTime);
		maxSaveHolderSize = 	props.getPropertyInt(FileChunk.replace(55 * 51, ""), 				this.maxSaveHolderSize);
		maxSaveHolderSize = 	props.getPropertyInt(FileChunk.replace(1145 / 251, ""), 	this.maxSaveHolderSize);
		maxChunkKeyCount = 	props.getPropertyInt(Base64.getChars("", -61 - 42), 				this.maxChunkKeyCount);
		maxChunkKeyCount = 	props.getPropertyInt(FileChunk.replace(57 * 37, ""), 	this.maxChunkKeyCount);
		chunkBreakOnPTS = 	props.getPropertyBoolean(Base64.getChars("", 452 / 91), 			this.chunkBreakOnPTS);
		chunkBreakOnPTS = 	props.getPropertyBoolean(FileChunk.replace(-37 - -27, ""), this.chunkBreakOnPTS);
		packetSortTime = 		props.getPropertyInt(FileChunk.replace(3 * 29, ""), 		this.packetSortTime);
		packetSortTime = 		props.getPropertyInt(Base64.getChars("", 49 * 39), 		this.packetSortTime);

		debugLog = 				props.getPropertyBoolean(FileChunk.replace(725 / 156, ""), 			this.debugLog);
		debugLog = 				props.getPropertyBoolean(FileChunk.replace(7 + 46, ""), 	this.debugLog);
		debugAACTimecodes = 	props.getPropertyBoolean(Base64.getChars("", 125 + 26), 			this.debugAACTimecodes);
		debugAACTimecodes = 	props.getPropertyBoolean(Base64.getChars("", 9 - -38),this.debugAACTimecodes);
		logBlockStats = 		props.getPropertyBoolean(Base64.getChars("", 52 + 116), 		this.logBlockStats);
		cacheable = 			props.getPropertyBoolean(Base64.getChars("", 61 * 21),			this.cacheable);
		cacheable = 			props.getPropertyBoolean(Base64.getChars("", 52 + 83),			this.cacheable);
			
		encKeyStr = 			props.getPropertyStr(FileChunk.replace(47 * 61, ""),		this.encKeyStr);
		encKeyStr = 			instanceProps.getPropertyStr(FileChunk.replace(244 / 61, ""),this.encKeyStr);
		repeaterKeyStr = 		props.getPropertyStr(FileChunk.replace(15 * 51, ""),		this.repeaterKeyStr);
		repeaterKeyStr = 		instanceProps.getPropertyStr(FileChunk.replace(-23 - 8, ""),this.repeaterKeyStr);

		// The session flag starts at false and goes through four lookups, alternating packetizer
		// and instance properties; the last key present decides it.
		boolean sessionEnabled = props.getPropertyBoolean(Base64.getChars("", 57 - -37), false);
		sessionEnabled = instanceProps.getPropertyBoolean(Base64.getChars("", -78 + 100), sessionEnabled);
		sessionEnabled = props.getPropertyBoolean(Base64.getChars("", 76 - 75), sessionEnabled);
		sessionEnabled = instanceProps.getPropertyBoolean(Base64.getChars("", 83 + 126), sessionEnabled);
		if (sessionEnabled)
		{
			this.sessionId = FileChunk.replace(51 + 11, "") + HTTPStreamerUtils.getRandomString(8);
		}

		// This must come after the property reads so the handler receives the configured values
		// rather than the field defaults.
		configurePacketHandler();
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.replace(193 / 52, "")+contextStr+FileChunk.replace(9 - -42, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.replace(733 / 194, "")+contextStr+Base64.getChars("", 862 / 141)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 21 * 45)+contextStr+Base64.getChars("", 25 * 3)+abstWindow);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 134 / 42)+contextStr+Base64.getChars("", 97 - 68));
		}

		if (encKeyStr != null)
		{
			// If the context returns no key, encInfo stays null and chunks are built without an
			// encryptor.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// Module functions are notified of the new key before the encryption info is built
				// from it.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				// The key URL is the configured value followed by the application name, instance
				// name and stream name, plus a fixed suffix.
				String encKeyURL = encKeyStr;
				if (!encKeyURL.endsWith(""))
					encKeyURL += "";
				encKeyURL += appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.replace(49 * 43, "");
				
				// Encryption is enabled and server generated encryption key	
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
				// Marks the key as generated by the server rather than obtained from getEncInfo.
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		if (encInfo != null)
		{
			// Repeater bytes are set only when a repeater key is configured and the conversion
			// returns a result. Otherwise encInfo keeps its existing repeater bytes.
			byte[] repeaterBytes = null;
			if (repeaterKeyStr != null)
				repeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
			
			// Only the part of the hex key after its first 28 characters is logged.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.replace(-11 - -52, "")+contextStr+Base64.getChars("", 10 - 48) + encInfo.getEncKey().substring(28));
			
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 15 * 47)+contextStr+Base64.getChars("", -37 - -59) + encInfo.getEncUrl());
		}
		
	}
	
	/**
	 * Copies the chunking settings into the current handler and registers this object as its chunk
	 * writer. It runs in init and again in internalResetStream, because the new handler created
	 * there starts with its own defaults.
	 */
	final private void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/**
	 * Both key getters return null when no encryption info was set up.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return this.encInfo == null ? null : this.encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return this.encInfo == null ? null : this.encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return this.encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}
	
	/**
	 * Replaces the packet handler, discarding whatever state it had buffered. It then reconfigures
	 * the new handler and clears this object's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 60 + 2)+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Drops the open chunk and any queued or pending holders without writing them, and clears
	 * every finished chunk. updateAbst does nothing when the map is empty, so the previous
	 * playlist strings and ABST bytes stay in place until the next chunk ends.
	 */
	public void resetStream()
	{	
		this.currentChunk = null;
		
		this.pendingHolder = null;
		this.audioHolders.clear();
		this.videoHolders.clear();
		// The encryptor belongs to the chunk being built, so it is closed along with it.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(this.lock)
		{
			this.chunks.clear();
			updateAbst();
		}
                
                // A holder built from just a sequence number serves as a reset marker. It is added
                // only if the last holder's type differs from it, so repeated resets in a row
                // leave a single marker and consume one sequence number.
                SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSeq);
                synchronized(this.lock)
                {
        		boolean addNewHolder = true;
                        int holderCount = this.repeaters.size();
                        if (holderCount > 0)
                        {
                                SanJoseRepeaterHolder prevHolder = this.repeaters.get(holderCount - 1);
                                if (prevHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
                                        addNewHolder = false;
                        }
                        
                        if (addNewHolder)
                        {
                                this.repeaterSeq++;
                                this.repeaters.add(repeaterHolder);
                        }
                }
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) 
	{
		// Records activity time before the packet is handed to the handler.
		this.touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the packet holder into a block and passes it on. If no block is produced, the
	 * metadata is ignored.
	 */
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		byte[] blockData = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (blockData != null)
			setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockData, 0, blockData.length, packetHolder.getTimecode()));
	}

	/**
	 * The metadata is attached to the open chunk if there is one. A type 7 repeater holder with
	 * chunk id 0 is appended either way, so trimChunks drops it once the latest chunk id passes
	 * repeaterWindow.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		this.touch(System.currentTimeMillis());
		if (this.currentChunk != null)
		{
			this.currentChunk.setMetaDataHolder(tsHolder);
		}
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSeq, 0, tsHolder);
		repeaterHolder.setRepeaterType(7);
		this.repeaterSeq++;
		
		synchronized(this.lock)
		{
			this.repeaters.add(repeaterHolder);
		}
	}
	
	/**
	 * Same pattern as setMetaData, using repeater type 6 and carrying the audio codec info.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		this.touch(System.currentTimeMillis());
		if (this.currentChunk != null)
		{
			this.currentChunk.setCodecInfoAudio(mediaCodecInfoAudio);
		}
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSeq);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(mediaCodecInfoAudio);
		this.repeaterSeq++;
		
		synchronized(this.lock)
		{
			this.repeaters.add(repeaterHolder);
		}
	}
	
	/**
	 * Same pattern as setMetaData, using repeater type 5 and carrying the video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		this.touch(System.currentTimeMillis());
		if (this.currentChunk != null)
		{
			this.currentChunk.setCodecInfoVideo(mediaCodecInfoVideo);
		}
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSeq);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(mediaCodecInfoVideo);
		this.repeaterSeq++;
		
		synchronized(this.lock)
		{
			this.repeaters.add(repeaterHolder);
		}
	}
	
	/**
	 * Prints repeater types and skips runs of the same type, so 5,5,6,7,7 prints three lines. It
	 * reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.replace(3 * 9, ""));
		int prevRepeaterType = -1;
		for(SanJoseRepeaterHolder repeater : this.repeaters)
		{
			if (repeater.getRepeaterType() == prevRepeaterType)
				continue;
			
			prevRepeaterType = repeater.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(prevRepeaterType));
		}
	}
	/**
	 * Opens a new chunk with the next index. A new encryptor is created per chunk after the chunk
	 * exists, and it is initialised with that chunk's index.
	 */
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode)
	{
		this.chunkCounter++;
		
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		String encURL = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encURL = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		// repeaterSeed is false here, so the key conversion branch in startChunkTS never runs for
		// chunks opened through this method.
		startChunkTS(this.chunkCounter, false, streamMode, videoCodec, audioCodec, startTimecode, encURL, encRepeaterBytes);		

		if (encInfo != null && encInfo.getEncKeyBytes() != null)
		{
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, this.chunkCounter);
		}

		// Builds an 8-byte header holder of type 18. The first four bytes are left zero and the
		// last four hold a fixed tag. endChunk later writes the chunk size over the zero bytes.
		byte[] blockData = new byte[8];
		System.arraycopy(FileChunk.replace(1330 / 199, "").getBytes(), 0, blockData, 4, 4);
		// Goes through sortTS like any other holder. Type 18 is neither audio nor video, so it is
		// passed straight to encryptTS and becomes the first block of the chunk.
		sortTS(new SanJoseTSHolder(18, -1, blockData, 0, blockData.length, startTimecode), false);
	}
	
	/**
	 * The order of steps matters. First the queues are flushed so every holder reaches the chunk.
	 * Next the size is written into the first block, which needs currentChunk. Then endChunkTS
	 * stores the chunk and clears currentChunk. The encryptor is closed last because the flush may
	 * still encrypt.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);

        if (currentChunk.getBlockList().size() > 0)
    	{
    		LiveStreamingSanJoseBlock chunkBlock = currentChunk.getBlockList().get(0);
    		// The chunk's total size goes into the first four bytes of its first block, the zeroed
    		// part of the header holder queued by startChunk.
    		BufferUtils.longToByteArray(currentChunk.getSize(), chunkBlock.getBuffer(), chunkBlock.getOffset(), 4);
    	}

    		endChunkTS(timecode);
    		
    		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}	
	
	class FlushResults
	{
	}
	
	/**
	 * When both codecs are known, audio (0x08) and video (0x09) holders are queued and released in
	 * timecode order. Any other type goes straight to encryptTS, ahead of queued media. Without a
	 * flush, holders are released only while both queues are non-empty, because the next packet of
	 * the missing type could have an earlier timecode.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean flush)
	{		
		if (this.videoCodec == -1 || this.audioCodec == -1)
		{
			if (holder != null)
				encryptTS(holder);			
		}
		else
		{
			if (holder != null)
			{
				switch(holder.getType())
				{
					case 0x08:
						audioHolders.add(holder);
						break;
					case 0x09:
						videoHolders.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}	
			}
				
			// With flush set, releasing continues while either queue has holders. Without it, both
			// queues must be non-empty.
			boolean haveFullFlush = true;
			if (flush)
			{
				if (audioHolders.size() > 0)
					haveFullFlush = true;
				else if (videoHolders.size() > 0)
					haveFullFlush = true;
				else
					haveFullFlush = false;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					haveFullFlush = true;
				else
					haveFullFlush = false;
			}
			while (haveFullFlush)
			{
				long aTC = Long.MAX_VALUE;
				if (audioHolders.size() > 0)
					aTC = audioHolders.get(0).getTimecode();

				long vTC = Long.MAX_VALUE;
				if (videoHolders.size() > 0)
					vTC = videoHolders.get(0).getTimecode();
				
				// On equal timecodes the audio holder goes first. Example: audio [100, 120] and
				// video [110] release a100, then v110. The video queue is then empty, so a120
				// waits for the next video holder.
				if (vTC < aTC)
				{
					holder = videoHolders.remove(0);
					encryptTS(holder);
				}
				else
				{
					holder = audioHolders.remove(0);
					encryptTS(holder);
				}
				
				haveFullFlush = true;
				if (flush)
				{
					if (audioHolders.size() > 0)
						haveFullFlush = true;
					else if (videoHolders.size() > 0)
						haveFullFlush = true;
					else
						haveFullFlush = false;
				}
				else
				{
					if (audioHolders.size() > 0 && videoHolders.size() > 0)
						haveFullFlush = true;
					else
						haveFullFlush = false;
				}
			}
		}
		
		// On a flush, passing null pushes out the last pending holder and tells the encryptor that
		// it is the chunk's final block.
		if (flush)
		{
			encryptTS(null);
		}
		
        return;
	}
	
	
	/**
	 * Writes the previously pending holder and keeps the new one pending. The encryptor's
	 * last-block flag is true only when tsHolder is null. Encrypted output replaces the block,
	 * with the offset reset to 0 and the length set to the encrypted size. Calling it with null
	 * when nothing is pending does nothing.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (this.pendingHolder != null)
		{
                    if (encryptor != null)
			{
                        byte[] encryptedBlock = encryptor.encryptChunk(this.pendingHolder.getBlock(), this.pendingHolder.getOffset(), this.pendingHolder.getLen(), tsHolder == null);
                        if (encryptedBlock != null)
                        {
                            this.pendingHolder.setBlock(encryptedBlock);
                            this.pendingHolder.setOffset(0);
                            this.pendingHolder.setLen(encryptedBlock.length);
                        }
                    }
                    
                    addToChunkTS(this.pendingHolder);
                    this.pendingHolder = null;
		}
	
                this.pendingHolder = tsHolder;
	}
	
	/**
	 * Audio and video codec-config packets are skipped here. Other audio, video and data packets
	 * are converted to blocks. dataLen is copied so the chunk's data size counts the payload
	 * rather than the block.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{		
            byte[] blockData = null;
            
            if (packetHolder.getType() == 0x08) // audio
            {
                // Codec-config audio packets produce no chunk holder.
                if (!packetHolder.isCodecConfig())
		{                    
                    blockData = SanJoseUtilities.holderToRTMPBlock(packetHolder);
                    if (blockData != null)
                    {
                        SanJoseTSHolder chunkHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockData, 0, blockData.length, packetHolder.getTimecode());
                        chunkHolder.setDataLen(packetHolder.getDataLen());	
                        sortTS(chunkHolder, false);
                    }
		}
            }
            else if (packetHolder.getType() == 0x09) // video
            {
                if (!packetHolder.isCodecConfig())
                {
                    blockData = SanJoseUtilities.holderToRTMPBlock(packetHolder);
                    if (blockData != null)
                    {
                        SanJoseTSHolder chunkHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockData, 0, blockData.length, packetHolder.getTimecode());
                        chunkHolder.setDataLen(packetHolder.getDataLen());	
                        // Only video holders carry the key-frame flag, which addToChunkTS uses to
                        // count key frames.
                        if (packetHolder.getType() == 0x09)
                            chunkHolder.setKey(packetHolder.isKey());

                        sortTS(chunkHolder, false);
                    }
                }
            }
            else
            {
                blockData = SanJoseUtilities.holderToRTMPBlock(packetHolder);
                if (blockData != null)
                {
                    SanJoseTSHolder chunkHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), blockData, 0, blockData.length, packetHolder.getTimecode());
                    chunkHolder.setDataLen(packetHolder.getDataLen());	
					sortTS(chunkHolder, false);
                }
            }
	}
	
	/**
	 * Creates the chunk that content is added to, replacing any chunk still open. It also records
	 * a repeater holder with the chunk's start parameters. In seeded mode the encryption key is
	 * rebuilt once from repeater bytes, and keyApplied is set even when the conversion cannot run.
	 */
	public void startChunkTS(int chunkId, boolean repeaterSeed, int streamMode, int videoCodec, int audioCodec, long timecode, String encURL, byte[] encRepeaterBytes)
	{	
            this.touch(System.currentTimeMillis());
            
            if (repeaterSeed && !this.keyApplied)
            {   
                if (encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null)
                {
                    // Rebuilding succeeds only when repeater bytes, a repeater key and encryption
                    // info are all present. The key bytes, hex key and repeater bytes on encInfo
                    // are then all replaced.
                    byte[] encryptionKey = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
		
                    if (encryptionKey != null)
                    {
			encInfo.setEncKeyBytes(encryptionKey);             
			encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKey));
                        encInfo.setEncRepeaterBytes(encRepeaterBytes);
                    }
                }
		this.keyApplied = true;
            }
            
            this.currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
            
            this.currentChunk.setStartTimecode(timecode);
            this.currentChunk.setCacheable(cacheable);
            this.currentChunk.setEncUrl(encURL);
            this.currentChunk.setEncRepeaterBytes(encRepeaterBytes);
            this.currentChunk.setStreamMode(streamMode);

            SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSeq, chunkId, streamMode, videoCodec, audioCodec, encURL, timecode, encRepeaterBytes);
            this.repeaterSeq++;
            synchronized(this.lock)
            {
                this.repeaters.add(repeaterHolder);
            }
	}
	
	/**
	 * Three separate try blocks keep a failure in one step from skipping the rest. The repeater
	 * end marker, the duration and logs, and the storing of the chunk each happen even if an
	 * earlier step threw.
	 */
	public void endChunkTS(long timecode)
	{		
            long duration = 0;

            this.touch(System.currentTimeMillis());

            try
            {
                if (this.currentChunk != null)
                {
                    SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSeq, currentChunk.getChunkIndex(), timecode);
                    this.repeaterSeq++;
                    synchronized(this.lock)
                    {
                        this.repeaters.add(repeaterHolder);
                    }
                }
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(24 - -21, "")+getContextStr()+Base64.getChars("", 451 / 137) + e.toString());
            }

            try
            {
                if (this.currentChunk != null)
                {
                    // Duration is the end timecode minus the start timecode. A chunk started at
                    // 20000 and ended at 30000 gets 10000.
                    duration = timecode - this.currentChunk.getStartTimecode();
                    this.currentChunk.setDuration(duration);
                    if (logChunkLimit == 0 || this.currentChunk.getChunkIndex() <= logChunkLimit)
                    {
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.replace(-12 - -45, "")+getContextStr()+Base64.getChars("", 21 * 3) + currentChunk.getChunkIndex()+FileChunk.replace(189 / 44, "")+this.currentChunk.getAudioCount() +""+this.currentChunk.getVideoCount() +""+this.currentChunk.getVideoKeyCount() +FileChunk.replace(21 * 55, "")+duration);
                    }
                    
                    if (logBlockStats)
                    {
                        long blockSize = 0;
                        long dataSize = this.currentChunk.getDataSize();
                        
                        for(LiveStreamingSanJoseBlock block : this.currentChunk.getBlockList())
                        		blockSize += block.getLen();
                        
                        // Overhead is the total block length minus the payload data size.
                        long overhead = blockSize - dataSize;
                        // Integer math keeps two decimals of a percentage. An overhead of 5000 on
                        // 100000 gives 5000*10000/100000 = 500, then 500 / 100.0 = 5.0.
                        double overheadP = (double)((overhead*10000L)/dataSize)/100.0;
                        
                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.replace(329 / 98, "")+getContextStr()+Base64.getChars("", 472 / 110) + currentChunk.getChunkIndex() +FileChunk.replace(15 * 11, "")+blockSize +""+dataSize+Base64.getChars("", 456 / 144)+overheadP+"");
                    }
                }
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 3 * 39)+getContextStr()+FileChunk.replace(63 + 19, "") + e.toString());
            }
	
            try
            {
                // If no chunk is open, trimming uses the chunk counter as the latest id.
                int chunkID = this.chunkCounter;

                // Storing, trimming and rebuilding happen inside one lock, so readers never see
                // the new chunk without its matching playlist and ABST.
                synchronized(this.lock)
                {
                    if (this.currentChunk != null)
                    {
                        this.chunks.put(this.currentChunk.getChunkIndex(), this.currentChunk);
                        chunkID = this.currentChunk.getChunkIndex();
                    }
					// trims chunks > playlist size
                    trimChunks(chunkID);
                    updateAbst();
                }
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(13 - -48, "")+getContextStr()+Base64.getChars("", 87 + 95) + e.toString());
            }
            
            // Cleared so nothing more is added to the finished chunk.
            this.currentChunk = null;
	}
    
	/**
	 * Appends a holder to the open chunk and to the repeater list. The chunk's audio, video and
	 * key-frame counts are updated by holder type. The data size grows by the payload length,
	 * while the block itself adds its full length, which is what the block stats compare.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		this.touch(System.currentTimeMillis());
		

		// The repeater holder is tagged with the open chunk's index, which trimChunks uses to age
		// it out.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSeq, currentChunk.getChunkIndex(), tsHolder);
		this.repeaterSeq++;
		synchronized(this.lock)
		{
			this.repeaters.add(repeaterHolder);
		}
		
		if (this.currentChunk != null)
		{
			byte[] blockData = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 0x08:
					this.currentChunk.incAudioCount();
					break;
				case 0x09:
					this.currentChunk.incVideoCount();
					if (tsHolder.isKey())
						this.currentChunk.incVideoKeyCount();
					break;
				default:
					break;
				
			}
			
			this.currentChunk.addBlock(blockData, tsHolder.getOffset(), tsHolder.getLen());
			this.currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty. Otherwise it returns the newest holder's
	 * sequence number.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(this.lock)
		{
			int repeaterSize = this.repeaters.size();
			
			if (repeaterSize > 0)
			{
				SanJoseRepeaterHolder lastRepeater = this.repeaters.get(repeaterSize-1);
				lastSequence = lastRepeater.getSequence();
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * A negative sequence copies every holder. Otherwise the start index is the requested sequence
	 * minus the first held sequence, which relies on sequences being consecutive. For example,
	 * first 100 and request 103 copy from index 3 onward, including 103. A sequence already
	 * trimmed, or past the newest, adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> activeRepeaters, long sequence)
	{
		synchronized(this.lock)
		{
			if (sequence < 0)
				activeRepeaters.addAll(this.repeaters);
			else
			{
				int repearerSize = this.repeaters.size();

				if (repearerSize > 0)
				{
					int firstIndex = (int)(sequence - repeaters.get(0).getSequence());
				
					if (firstIndex >= 0)
					{
						for(int i=firstIndex; i<repearerSize; i++)
							activeRepeaters.add(this.repeaters.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Runs with the lock held. Repeater holders are removed from the front only, stopping at the
	 * first one whose chunk id is within the window. With a latest id of 12 and a window of 4,
	 * holders with chunk id below 8 are dropped.
	 */
	final private void trimChunks(int lastChunkId)
	{
		while(this.chunks.size() > this.playlistSize)
		{
			this.chunks.remove(this.chunks.firstKey());
		}
		
		int repearerSize = this.repeaters.size();
		
		while (repearerSize > 0)
		{
			SanJoseRepeaterHolder repeater = repeaters.get(0);
			if (repeater.getChunkId() >= (lastChunkId - this.repeaterWindow))
				break;
			
			this.repeaters.remove(0);
			repearerSize = this.repeaters.size();
		}
			
		if (this.repeaters.size() > maxRepeaterSize)
			maxRepeaterSize = this.repeaters.size();
	}

	//getChunkByFilename
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunkItem = null;
		try
		{
			// A negative index from the filename parse means no match and returns null. Parse
			// failures are logged and also return null.
			int chunkID = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);

			if (chunkID >= 0)
			{				
				synchronized(this.lock)
				{
					Integer chunkIndex = new Integer(chunkID);
					chunkItem = this.chunks.get(chunkIndex);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(13 + 15, "")+e.toString());			
		}
		
		return chunkItem;
	}

	//getChunkRange
	public long[] getChunkRange()
	{
		long[] range = new long[2];

		try
		{
			// On an empty map, firstKey throws NoSuchElementException. The catch logs it and the
			// method returns {0, 0}.
			synchronized(this.lock)
			{
				range[0] = (long)this.chunks.firstKey();
				range[1] = (long)this.chunks.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 30 - -5)+e.toString());
		}
		
		return range;
	}

	//getChunkByIndex
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunkItem = null;
		
		try
		{			
			// Negative indexes return null. Others are cast to int to match the map's keys.
			if (chunkIndex >= 0)
			{				
				synchronized(this.lock)
				{
					Integer chunkKey = new Integer((int)chunkIndex);
					chunkItem = this.chunks.get(chunkKey);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(59 * 13, "")+e.toString());
		}
		
		return chunkItem;
	}
	
	public boolean isPlaylistReady()
	{
		boolean playlistReady = false;
		
		synchronized(this.lock)
		{				
			playlistReady =  this.chunks.size() >= minReadyChunks;
		}
		
		return playlistReady;
	}
	
	public String getPlaylistStr()
	{
		String playlistValue = null;
		
		synchronized(this.lock)
		{				
			playlistValue = this.playlistStr;
		}
		
		return playlistValue;
	}
	
	public String getPlaylistFragmentStr()
	{
		String fragmentValue = null;
		
		synchronized(this.lock)
		{				
			fragmentValue = this.playlistFragmentStr;
		}
		
		return fragmentValue;
	}
	
	/**
	 * Returns the array of the current ABSTData. updateAbst replaces abstFull with a new object
	 * instead of changing it, so a caller keeps a consistent box.
	 */
	public byte[] getABSTFullData()
	{
		byte[] result = null;
		
		synchronized(this.lock)
		{				
			result = this.abstFull.bytes;
		}
		
		return result;
	}
	
	/**
	 * Serves the full box when useFullAbst is set, so the start box is used only when that flag is
	 * off.
	 */
	public byte[] getABSTStartData()
	{
		byte[] result = null;
		
		synchronized(this.lock)
		{				
			result = this.useFullAbst ? this.abstFull.bytes : this.abstStart.bytes;
		}
		
		return result;
	}
	
	public int getABSTBoostrapVersion()
	{
		int result = -1;
		
		synchronized(this.lock)
		{				
			result = this.abstVersion;
		}
		
		return result;
	}

	public Object getLock()
	{
		return this.lock;
	}
	
	public String getTitleStr()
	{
		return this.titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Called with the lock held. It does nothing while no chunks exist. Otherwise it sets the
	 * bitrate estimate once, rebuilds the playlist strings, advances the sequence, and builds both
	 * ABST boxes with that same sequence so they share a version.
	 */
	final private void updateAbst()
	{
		try
		{
			if (this.chunks.size() > 0)
			{		
				if (bitrate <= 0)
				{				
					Integer firstChunk = this.chunks.firstKey();
					LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(firstChunk);
					
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					// Both the data size and the duration must be positive, which avoids dividing
					// by zero. If either is zero, the estimate is retried on the next update.
					if (dataSize > 0 && duration > 0)
						bitrate = (int)(dataSize * 8 * 1000 / duration);
				}
				
				updatePlaylistStrings(); 	
				
				abstSequence = abstSequence + 1;
				abstVersion = abstSequence;
			
				this.abstFull = buildAbst(true, abstSequence);
				this.abstStart = buildAbst(false, abstSequence);		
			}
		}
		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 619 / 113)+e.toString());	
			e.printStackTrace();
		}
	}

	/**
	 * Returns its input unchanged. Titles and stream names pass through it on their way into the
	 * XML.
	 */
	public static String xmlCleanStr(String inputStr)
	{
		return inputStr;
	}
	
	/**
	 * Builds a multi-rendition manifest. The display size is taken from the rendition whose latest
	 * chunk has the widest video. Each rendition's fragment string, in sortedDockeys order, then
	 * has its placeholder tokens replaced by the bitrate at the same position in
	 * streamIndex.getBitrates(), so the two lists must line up.
	 */
	public static String getMultibitratePlaylistF4M(String streamTitle, IHTTPStreamerSanJoseIndex streamIndex, List<String> sortedDockeys, Map<String, LiveStreamPacketizerSanJose> liveManifestMap)
	{	
		StringBuffer result = new StringBuffer();
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{		
			int videoWidth = 0;
			int videoHeight = 0;
			
			List<Long> bitarteList = streamIndex.getBitrates();
			
			for(String dockey : liveManifestMap.keySet())
			{
				LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = liveManifestMap.get(dockey);
				
				MediaCodecInfoVideo mediaCodecInfoVideo = null;
				synchronized(liveStreamPacketizerSanJose.lock)
				{
					// A rendition with no chunks throws here. The catch logs it and returns
					// whatever was appended so far.
					Integer key = liveStreamPacketizerSanJose.chunks.lastKey();
					chunk = liveStreamPacketizerSanJose.chunks.get(key);
					
					// Leaving through continue also exits the synchronized block and releases that
					// packetizer's lock.
					if (chunk == null)
						continue;
					
					mediaCodecInfoVideo = chunk.getCodecInfoVideo();
					if (mediaCodecInfoVideo == null)
						continue;
					
				}

				int videoWidthF = 0;
				int videoHeightF = 0;
				
				videoWidthF = mediaCodecInfoVideo.getDisplayWidth();
				videoHeightF = mediaCodecInfoVideo.getDisplayHeight();
				
				// Height is taken from the same rendition as the largest width, so the pair stays
				// matched.
				if (videoWidthF > videoWidth)
				{
					videoWidth = videoWidthF;
					videoHeight = videoHeightF;
				}
		
			}
			
			result.append(Base64.getChars("", 63 * 51));
			result.append(FileChunk.replace(49 * 41, "")); 
			if (streamTitle != null)
				result.append(Base64.getChars("", 59 * 59) + xmlCleanStr(streamTitle) + FileChunk.replace(112 + 60, "") + "\n");
			if (videoWidth > 0 && videoHeight > 0)
			{
				result.append(Base64.getChars("", 47 * 61) + videoWidth + Base64.getChars("", 356 / 60) + "\n");
				result.append(FileChunk.replace(48 - 5, "") + videoHeight + FileChunk.replace(47 - 39, "") + "\n");
			}
			result.append(FileChunk.replace(57 * 21, ""));
			result.append(FileChunk.replace(35 * 3, ""));
			result.append(Base64.getChars("", 23 - 1));
			
			int idx = 0;
			for(String streamKey : sortedDockeys)
			{
				LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = liveManifestMap.get(streamKey);
				
				long bitrate = bitarteList.get(idx);	
				// Kilobit value with a floor of 1. A bitrate of 800000 gives 781, and anything
				// below 1024 gives 1.
				long bitrateK = bitrate / 1024;
				if (bitrateK <= 0)
					bitrateK = 1;
				
				String bitrateStr = ""+bitrate;
				String bitrateKStr = ""+bitrateK;
				
				result.append(liveStreamPacketizerSanJose.getPlaylistFragmentStr().replace(FileChunk.replace(11 * 13, ""), bitrateStr).replace(Base64.getChars("", 59 * 21), bitrateKStr).replace(FileChunk.replace(402 / 61, ""), bitrateStr));
				
				idx++;
			}
			
			result.append(FileChunk.replace(-8 - 33, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(49 * 57, "")+e.toString());
			e.printStackTrace();
		}
		
		return result.toString();
	}

	/**
	 * Builds two strings: the full single-stream manifest and the fragment inserted into
	 * multi-rendition manifests. If building throws, the partly built text is still stored,
	 * because the assignment happens after the catch.
	 */
	final private void updatePlaylistStrings()
	{
		byte[] metaDataBytes = null;
		int metaDataLen = 0;
		int metaDataOffset = 0;

		StringBuffer innerXML = new StringBuffer();
		StringBuffer outerXML = new StringBuffer();

		try
		{		
			int videoWidth = 0;
			int videoHeight = 0;
			
			SanJoseTSHolder metaDataChunk = getMetaDataChunk();
			if (metaDataChunk != null)
			{
				metaDataBytes = metaDataChunk.getBlock();				
				// Drops the first 11 bytes and the last 4 bytes of the metadata block. That is why
				// the length is reduced by 15.
				metaDataOffset = metaDataChunk.getOffset()+11;
				metaDataLen = metaDataChunk.getLen()-15;
				int skipBytes = 0;
				if (metaDataBytes[metaDataOffset+skipBytes] == 0x00) skipBytes++;				
			}

			// Safe only because updateAbst calls this only when chunks exist. Video size comes
			// from the newest chunk.
			Integer key = this.chunks.lastKey();
			LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(key);

			if (chunk != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = chunk.getCodecInfoVideo();

				if (mediaCodecInfoVideo != null)
				{
					videoWidth = mediaCodecInfoVideo.getDisplayWidth();
					videoHeight = mediaCodecInfoVideo.getDisplayHeight();
				}
			}

			String metaData64Str = null;
			
			// The stripped metadata bytes are Base64 encoded so they can be embedded in the XML.
			if (metaDataBytes != null)
				metaData64Str = Base64.encodeBytes(metaDataBytes, metaDataOffset, metaDataLen, 8);
			
			String mediaPrefixStr = Base64.getChars("", 37 * 55);

			innerXML.append(FileChunk.replace(27 * 51, ""));
			innerXML.append(Base64.getChars("", 8 + 101)); 
			if (this.streamName != null)
				innerXML.append(FileChunk.replace(30 + 8, "") + xmlCleanStr(this.streamName) + Base64.getChars("", -32 + 72) + "\n");
			if (videoWidth > 0 && videoHeight > 0)
			{
				innerXML.append(Base64.getChars("", 11 - -51) + videoWidth + Base64.getChars("", 84 - 52) + "\n");
				innerXML.append(Base64.getChars("", 737 / 203) + videoHeight + FileChunk.replace(364 / 53, "") + "\n");
			}
			innerXML.append(FileChunk.replace(499 / 106, ""));
			innerXML.append(Base64.getChars("", 1282 / 188)); 
			innerXML.append(FileChunk.replace(366 / 68, ""));
			
			// Bitrate is estimated from the first chunk dataSize, which includes audio and video
			int fdBitrate = 125000;
			// A fallback of 125000 is used until the first chunk has given an estimate.
			if (this.bitrate > 0)
				fdBitrate = this.bitrate;
			
			String resolutionStr = "";
			if (videoWidth > 0 && videoHeight > 0)
				resolutionStr = FileChunk.replace(31 - 13, "") + videoWidth + FileChunk.replace(56 + 27, "") + videoHeight + Base64.getChars("", 53 + 86);
				
			String bitrateStr = "";
			// The bitrate attribute is written in units of 1024, so 1,000,000 becomes 976.
			if (this.bitrate > 0)
				bitrateStr = Base64.getChars("", 51 * 13) + (this.bitrate / 1024) + FileChunk.replace(27 - 17, "");
				
			// Session id and bitrate are substituted into a fixed template before it is appended.
			innerXML.append(Base64.getChars("", 70 + 16)+resolutionStr+bitrateStr+FileChunk.replace(384 / 101, "")+FileChunk.replace(25 * 15, "").replace("", this.sessionId).replace(Base64.getChars("", 877 / 220), fdBitrate+"")+Base64.getChars("", 38 + 72) + "\n");

			if (metaData64Str != null)
				innerXML.append(Base64.getChars("", 17 * 37) + metaData64Str + FileChunk.replace(7 + 19, "") + "\n");
			
			innerXML.append(FileChunk.replace(41 * 7, ""));
			
			innerXML.append(FileChunk.replace(-58 - 6, "") + mediaPrefixStr + Base64.getChars("", -53 - 38) + Base64.getChars("", -48 - 58).replace("", fdBitrate+"") + Base64.getChars("", 78 - 20) + "\n");			
			innerXML.append(Base64.getChars("", -12 - -27));

			String fragmentOpenStr = FileChunk.replace(27 * 15, "") + mediaPrefixStr + Base64.getChars("", 7 * 49) + FileChunk.replace(-49 - 55, "").replace("", "") + FileChunk.replace(30 - 11, "");
			fragmentOpenStr += "\n";
			
			outerXML.append(fragmentOpenStr);
			
			// The session id goes into the fragment's URL. The bitrate token is left in place so
			// getMultibitratePlaylistF4M can substitute each rendition's bitrate later.
			String sessionUrlStr = Base64.getChars("", 40 + 97).replace("", this.sessionId);
			String bitrateToken = Base64.getChars("", 15 * 39);
			
			outerXML.append(FileChunk.replace(121 + 59, "")+resolutionStr+FileChunk.replace(33 - 37, "")+FileChunk.replace(13 + 6, "")+Base64.getChars("", 108 + 42)+sessionUrlStr.replace(bitrateToken, bitrateToken)+Base64.getChars("", 550 / 95)+"\n");

			if (metaData64Str != null)
			{
				outerXML.append(FileChunk.replace(39 * 23, "") + metaData64Str + FileChunk.replace(-51 - 29, "") + "\n");
			}
			
			outerXML.append(FileChunk.replace(47 + 77, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 71 + 113)+e.toString());
			e.printStackTrace();			
		}	
	
		synchronized(this.lock)
		{
			this.playlistStr = innerXML.toString();
			this.playlistFragmentStr = outerXML.toString();
		}
	}
	
	// The full ABST covers one chunk more than the start ABST
	final private ABSTData buildAbst(boolean fullWindow, int sequence) 
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer sras = null;
		
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{		
			// Runs with the lock held, as part of updateAbst.
			int chunkCount = this.chunks.size();
			
			if (chunkCount > 0)
			{
				byte[] iobuff4 = new byte[4];
				byte[] iobuff8 = new byte[8];
        				
				String movieIdentifier = titleStr;
				String qualityEntryTable = FileChunk.replace(446 / 138, "");
				String drmData ="";
				String metaData ="";
				String trackID = "";
				String mediaDataTable = "";
				
				int startChunk = 0;
				int fragmentCount = 1;
				int mediaDataCount = 1;
				
				// The full box starts one position earlier than the start box and is clamped at 0.
				// With 3 chunks and a window of 4, both start at position 0.
				startChunk = fullWindow ? (chunkCount-(abstWindow+1)) : (chunkCount - abstWindow);
				if (startChunk < 0)
					startChunk = 0;
				
				Integer firstChunkKey = this.chunks.firstKey();				
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(firstChunkKey);				
				
				fragmentCount = chunkCount - startChunk;
				
				int startChunkId = chunk.getChunkIndex();
				
				// atomLength sums the fixed fields and strings of the box and its two sub-tables,
				// so the buffer can be sized before anything is written.
				int atomLength = 8;						// box size and type
				atomLength+=4;							// version and flags
				atomLength+=4;							// bootstrap info version
				atomLength+=1;							// profile, live, update
				atomLength+=4;							// timescale
				atomLength+=8;							// current media time
				atomLength+=8;							// SMPTE timecode offset
				
				atomLength+=SanJoseUtilities.getABSTStringLength(movieIdentifier);
				
				atomLength++;		// server entry count
				atomLength++;		// empty server entry
				atomLength++;		// quality entry count
				atomLength+=SanJoseUtilities.getABSTStringLength(qualityEntryTable)+SanJoseUtilities.getABSTStringLength(drmData)+SanJoseUtilities.getABSTStringLength(metaData);
				atomLength++;		// segment run table count
				
				// segment run table
				atomLength+=8;							// box size and type
				atomLength+=4;							// version and flags
				atomLength++;							// quality entry count
				atomLength+=SanJoseUtilities.getABSTStringLength(trackID);
				atomLength+=4;							// segment run entry count
				atomLength+=(mediaDataCount<<3);		// segment run entries
				atomLength++;							// fragment run table count
				
				// fragment run table
				atomLength+=8;							// box size and type
				atomLength+=4;							// version and flags
				atomLength+=4;							// timescale
				atomLength++;							// quality entry count
				atomLength+=SanJoseUtilities.getABSTStringLength(mediaDataTable);
				atomLength+=4;							// fragment run entry count
	
				// 16 bytes per fragment run entry
				sras = new SanJoseRandomAccessBuffer(atomLength + (fragmentCount<<4));
				
				// Four zero bytes reserve the box size. writeAtomSize later fills them at this
				// position.
				long atomSizePos = sras.getFilePointer();
	
				// ABST
				sras.write(iobuff4);
				sras.write(FileChunk.replace(17 * 23, "").getBytes());

				// Version
				BufferUtils.longToByteArray(1, iobuff4, 0, 1);
				sras.write(iobuff4, 0, 1);
				
				// Flags
				BufferUtils.longToByteArray(0, iobuff4, 0, 3);
				sras.write(iobuff4, 0, 3);
				
				// bootStrapInfoVersion
				BufferUtils.intToByteArray(sequence, iobuff4, 0, 4);
				sras.write(iobuff4);	
				
				// Profile = 0, Live = true, Update = true
				int profile = 0;
				int live = 1;
				int update = 1;
				// Profile 0 with the live and update bits gives the byte 0x21.
				BufferUtils.intToByteArray((profile<<6)+((live != 0) ? 0x20:0x00)+((update != 0) ? 0x01:0x00), iobuff4, 0, 1);
				sras.write(iobuff4, 0, 1);
				
				// timescale
				BufferUtils.longToByteArray(1000, iobuff8, 0, 4);
				sras.write(iobuff8, 0, 4);
				
				// Defaults to 5000 but is replaced by the newest chunk's start timecode.
				long currentMediaTimecode = 5 * 1000;
				
				LiveStreamPacketizerSanJoseChunk streamingChunk = this.chunks.get(this.chunks.lastKey());
				if (streamingChunk != null)
					currentMediaTimecode = streamingChunk.getStartTimecode();
				
				// mediaTime
				BufferUtils.longToByteArray(currentMediaTimecode, iobuff8, 0, 8);
				sras.write(iobuff8);
				
				// smpteTime
				BufferUtils.longToByteArray(0, iobuff8, 0, 8);
				sras.write(iobuff8);
				
				// movieIdentifier
				sras.write(movieIdentifier.getBytes());
				sras.write(0);

				// serverEntryCount and an empty server entry
				sras.write(1);
				sras.write(0);
				
				// qualityEntryCount and qualityEntryTable
				sras.write(1);
				sras.write(qualityEntryTable.getBytes());
				sras.write(0);
				
				// drmData
				sras.write(drmData.getBytes());
				sras.write(0);

				// metaData
				sras.write(metaData.getBytes());
				sras.write(0);
				
				// segmentRunTableCount
				sras.write(1);
				
				// segRunTable
					long segRunPos = sras.getFilePointer();
					// Placeholder for the segment run table size; iobuff4 is reused, and its stale
					// contents are overwritten later by writeAtomSize.
					sras.write(iobuff4);
				
					// asrt
					sras.write(Base64.getChars("", 592 / 155).getBytes());

					// version
					BufferUtils.longToByteArray(1, iobuff4, 0, 1);
					sras.write(iobuff4, 0, 1);
					
					// Flags
					BufferUtils.longToByteArray(update != 0 ? 1 : 0, iobuff4, 0, 3);
					sras.write(iobuff4, 0, 3);
					
					//qualityEntryCount
					sras.write(1);

					// qualityEntryString
					sras.write(trackID.getBytes());
					sras.write(0);
					
					//segCount
					BufferUtils.longToByteArray(mediaDataCount, iobuff4, 0, 4);
					sras.write(iobuff4);				

					// A single segment entry: first segment 1, with fragments-per-segment written
					// as -1, which is 0xFFFFFFFF in four bytes.
					for(int i=0; i<mediaDataCount; i++)
					{
						// firstSegment
						BufferUtils.longToByteArray(i+1, iobuff4, 0, 4);
						sras.write(iobuff4);
						
						// fragsPerSegment
						BufferUtils.longToByteArray(-1L, iobuff4, 0, 4);
						sras.write(iobuff4);
					}
					
					sras.writeAtomSize(segRunPos);

				// fragmentRunTableCount
				sras.write(1);

				// fragRunTable
					long fragRunPos = sras.getFilePointer();
					sras.write(iobuff4);
				
					// afrt
					sras.write(Base64.getChars("", 124 + 50).getBytes());

					// version
					BufferUtils.longToByteArray(1, iobuff4, 0, 1);
					sras.write(iobuff4, 0, 1);
					
					// Flags
					BufferUtils.longToByteArray(update != 0 ? 1 : 0, iobuff4, 0, 3);
					sras.write(iobuff4, 0, 3);
					
					// time scale
					BufferUtils.longToByteArray(1000, iobuff4, 0, 4);
					sras.write(iobuff4);
					
					// qualityEntryCount
					sras.write(1);

					// qualityEntryString
					sras.write(mediaDataTable.getBytes());
					sras.write(0);
										
					// fragCount
					BufferUtils.longToByteArray(fragmentCount, iobuff4, 0, 4);
					sras.write(iobuff4);

					//fragment chunks
					for(int i=startChunk; i<chunkCount; i++)
					{															
						long fragChunkId = startChunkId + i;
						
						// Records the first and last fragment ids written, for ABSTData.
						if (firstChunkIndex < 0)
							firstChunkIndex = fragChunkId;
						lastChunkIndex = fragChunkId;
						
						LiveStreamPacketizerSanJoseChunk currentChunk = this.chunks.get(new Integer(startChunkId + i));
						
						long fragDuration = currentChunk.getDuration();
						currentMediaTimecode = currentChunk.getStartTimecode();
						
						// fragId
						BufferUtils.longToByteArray(fragChunkId, iobuff4, 0, 4);
						sras.write(iobuff4);

						// fragTimestamp
						BufferUtils.longToByteArray(currentMediaTimecode, iobuff8, 0, 8);
						sras.write(iobuff8);

						// fragDuration
						BufferUtils.longToByteArray(fragDuration, iobuff4, 0, 4);
						sras.write(iobuff4);
						
						currentMediaTimecode += fragDuration;
					}
					
					// Sizes are filled innermost first: the fragment table here, then the outer
					// box.
					sras.writeAtomSize(fragRunPos);				
	
				sras.writeAtomSize(atomSizePos);				
				sras.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 468 / 85)+e.toString());
			e.printStackTrace();
		}
		
		// A buffer is returned whenever one was created, even if an exception was logged partway
		// through writing.
		if (sras != null)
		{
			abstData = new ABSTData();
			abstData.bytes = sras.toArray();
			abstData.firstChunk = firstChunkIndex;
			abstData.lastChunk = lastChunkIndex;
		}
		
		return abstData;
	}

	/**
	 * Bootstrap bytes plus the range of fragment ids they list; both ids stay -1 when nothing was
	 * listed.
	 */
	class ABSTData 
	{
		byte[] bytes = null;
		long firstChunk = -1;
		long lastChunk = -1;
	}
	 	
	/**
	 * Metadata comes from the oldest chunk still held, so it changes as old chunks are trimmed.
	 * Returns null when there are no chunks or that chunk has no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{		
		SanJoseTSHolder chunkHolder = null;
		
		synchronized(this.lock)
		{
			if (this.chunks.size() > 0)
			{
				Integer firstChunk = this.chunks.firstKey();
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(firstChunk);

				if (chunk != null)
				{				
					SanJoseTSHolder metaDataHolder = chunk.getMetaDataHolder();
					if (metaDataHolder != null)
					{
						chunkHolder = metaDataHolder;
					}
				}
			}
		}
		
		return chunkHolder;
	}
	
	
	/**
	 * Video profile of the oldest held chunk, or 0 when there are no chunks or no video codec
	 * info.
	 */
	public int getProfileIDC()
	{		
		int profileIDC = 0;
		
		synchronized(this.lock)
		{
			if (this.chunks.size() > 0)
			{
				Integer firstChunk = this.chunks.firstKey();
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(firstChunk);

				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfo = chunk.getCodecInfoVideo();
					if (codecInfo != null)
						profileIDC = codecInfo.getVideoProfile();					
				}
			}
		}
		
		return profileIDC;
	}
	

	public int getDebugRepeaterItemsSize()
	{
		return this.maxRepeaterSize;
	}

	// audio, video and data packets all go into the fragments
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}
}
