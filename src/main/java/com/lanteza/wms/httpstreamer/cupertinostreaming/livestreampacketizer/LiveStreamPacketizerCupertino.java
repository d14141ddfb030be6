/*
 * Turns one live stream into numbered media chunks and maintains sliding m3u8 playlists, a replay
 * log for repeaters, and optional encryption for those chunks. Packets enter through
 * internalHandlePacket and go to a CupertinoPacketHandler. That handler is given chunkWriter,
 * which is this object unless setChunkWriter replaces it, so chunk starts, packet holders and
 * chunk ends come back here through the ICupertinoChunkWriter methods. Converted TS holders are
 * put in timecode order by sortTS, held back one step by encryptTS and appended by addToChunkTS. A
 * parallel audio-only path runs when audioOnlyRendition is set. At each chunk end the chunk is
 * stored in a TreeMap keyed by chunk index, the table is trimmed and the playlist text is rebuilt.
 * repeaterLock guards the chunk tables and repeater log, playlistLock the published playlist
 * strings, and encryptionLock the encryption info and encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{	
	/**
	 * Stream-mode codes stored in streamMode, audioStreamMode and each chunk.
	 * getStreamModeExtension turns them into log labels, and the playlist builders turn them into
	 * chunk file extensions through LiveStreamPacketizerCupertinoUtils.
	 */
	public static final int STREAMMODE_TS								= 1;
	public static final int STREAMMODE_MP3							= 2;
	public static final int STREAMMODE_AAC							= 3;
	
	public static final String STREAMMODE_TS_FILEEXTENSION				= "";
	public static final String STREAMMODE_MP3_FILEEXTENSION				= "";
	public static final String STREAMMODE_AAC_FILEEXTENSION				= "";
	
	/**
	 * Defaults for the matching instance fields below, which init lets packetizer properties
	 * override. The duration values are milliseconds, so by default a chunk aims at 10000 ms.
	 */
	public static final int MAXCHUNKCOUNT								= 10;
	public static final int MAXCHUNKLOGCOUNT							= 10;
	public static final int PLAYLISTCHUNKCOUNT							= 3;
	public static final int REPEATERCHUNKCOUNT							= 3;
	public static final int CHUNKDURATIONTARGET							= 10000;
	public static final int CHUNKDURATIONTOLERANCE						= 500;
	public static final int PLAYSTARTTOLERANCE							= 500;
	
	/**
	 * Seed values for audioGroupCount and waitForCodecTime. This class only forwards them to the
	 * packet handler in configurePacketHandler.
	 */
	public static final int AUDIOGROUPCOUNT								= 3;
	public static final int WAITFORCODECTIME								= 8000;

	
	private int maxChunkCount = MAXCHUNKCOUNT;						// the number of chunks kept in the chunk tables
	/**
	 * A value of 0 logs every ended chunk. Otherwise only chunks whose index is at most this value
	 * get the per-chunk info line, so with the default of 10 only chunks 1 to 10 are logged.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;				// the number of most recent chunks listed in a playlist
	/**
	 * Used by trimVideoChunks: repeater holders belonging to chunks more than this many indexes
	 * behind the newest stored video chunk are dropped from the front of the log.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;				// the number of chunks that should always exist in a repeater
	private int chunkDurationTarget = CHUNKDURATIONTARGET;			// the target chunk duration in ms
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;		// the tolerance (+/-) in ms to allow a packet break to be added to the boundary of a chunk
	private int audioGroupCount = AUDIOGROUPCOUNT;
	/**
	 * Like audioGroupCount, this is only forwarded to the packet handler.
	 */
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264Baseline = false;						// force H264 Base line profile
	private boolean audioOnlyRendition = false;						// create an additional chunk stream for audio tracks
	private int forceAACProfile = -1;								// AAC profile to force when >= 0
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;								// threshold max size for the save holder
	/**
	 * maxSaveHolderSize, maxChunkKeyCount, chunkBreakOnPTS and packetSortTime are not read
	 * anywhere here except when configurePacketHandler copies them into the handler.
	 */
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;						// prefix of the encryption key url
	private boolean encryptionKeyFromModule = false;				// used to indicate whether or not keys come from a live stream packetizer module or the key prefix
	private String encryptionRepeaterKey = null;						// the key used to convert the encryption key to and from repeater key bytes
	private boolean useChunkTemplate = true;							// use the chunk template to build the playlist
	/**
	 * When set, endChunkTS and endChunkAudioTS log each chunk's packetized byte total against the
	 * source data size it was built from, with the percentage difference.
	 */
	private boolean logChunkSizes = false;
	private String titleStr = "";									// add inf title string
	private boolean eventPlaylist = false;							// types of playlists: event and sliding
	private boolean enableDataEvents = true;						// passthrough optional meta-data from incoming stream to id3 tags
	private boolean assumeStreamHasVideo = false;					// passed on to the packet handler
	private boolean packetizeAllStreamsAsTS = false;				// flag to allow mixed stream mode (e.g. video = TS and audio = MP3)
	private boolean onChunkStartResetCounter = false;				// reset the TS counters at the start of each chunk
	
	/**
	 * Also guards videoChunks, audioChunks and their trimming. Because of this, getChunkByFilename
	 * never reads a table while a chunk is being stored and trimmed.
	 */
	private Object repeaterLock = new Object();					// lock surrounding the runtime manipulation of the callback items
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();		// video chunk table (index by Integer)
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();		// audio chunk table (index by Integer)
	/**
	 * Incremented once at every startChunk. It is the shared index of the main chunk and, when
	 * enabled, of the matching audio-rendition chunk, so the first chunk is index 1 and the
	 * numbering keeps rising across resets.
	 */
	private int chunkCounter = 0;
	/**
	 * Incremented at the end of every endChunkTS call, even when there was no open chunk to store.
	 */
	private int endedChunkCount = 0;									// number of ended video chunks
	
	private Object playlistLock = new Object();						// lock surrounding the playlist/manifest build and access
	/**
	 * Replaced as a whole by buildVideoPlaylist under playlistLock. The getters copy the reference
	 * under the same lock, so a reader gets either the previous build or the new one, never a
	 * partly built string.
	 */
	String playlistStr = Base64.getChars("", 836/205);				// the current m3u8 playlist
	String codecsStr = null;										// codecs string returned for inf tag
	String resolutionStr = null;									// resolution string returned for inf tag
	String playlistAudioStr = Base64.getChars("", 61*17);			// the current m3u8 audio playlist
	String codecsAudioStr = null;									// audio codecs string returned for inf tag
	
	/**
	 * Two packetizers keep separate TS state: videoPacketizer produces the main chunks (muxed TS
	 * or a single audio format), and audioPacketizer produces only the audio-rendition chunks.
	 */
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	/**
	 * Replaced by internalResetStream. configurePacketHandler must run after every replacement so
	 * the new handler receives the chunk writer and settings.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	private long repeaterSequence = 0;								// the callback sequence number that always increments			
	/**
	 * Replay log in strictly increasing sequence order with no gaps. Each holder takes the next
	 * repeaterSequence value when it is added, and removal happens only at the front in
	 * trimVideoChunks. getRepeaterItems depends on this to turn a sequence number into a list
	 * offset.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * These stay -1 until the first startChunk. streamMode is the main chunk format,
	 * audioStreamMode the audio-rendition format, and the codec fields hold the codecs reported
	 * with the latest chunk start. sortTS bypasses its queues while either codec is still -1.
	 */
	private int streamMode = -1;									// TS, MP3 or AAC
	private int audioStreamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	/**
	 * Non-null only between a chunk's start and its end. While they are null, addToChunkTS and
	 * addToChunkAudioTS drop holders without storing them.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	
	private MediaCodecInfoVideo lastVideoCodecInfo = null;			// the last types of codec info for a given chunk; used to determine if the playlist info has changed
	/**
	 * Compared in endChunkTS and endChunkAudioTS with the ended chunk's codec info to set its
	 * new-codec-info flag. buildVideoPlaylist adds an extra tag before a main chunk with that
	 * flag.
	 */
	private MediaCodecInfoAudio lastVideoAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
	
	private Object encryptionLock = new Object();					// lock surrounding access to the cupertino encryption info
	private CupertinoEncInfo encInfo = null;						// the working encryption info object
	private ICupertinoEncryptor videoEncryptor = null;				// the working video or muxed audio ts packet encryptor
	private ICupertinoEncryptor audioEncryptor = null;				// the working split audio ts packet encryptor
	
	/**
	 * One-slot buffers used by encryptTS and encryptAudioTS. Each keeps the latest holder until
	 * the next one arrives, so that when the chunk is flushed the encryptor can be told which
	 * holder is the last.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Per-type queues that sortTS uses to interleave audio and video holders by timecode once both
	 * codecs are known. A flush drains them, and resetStream clears them.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();	
	
	/**
	 * Rolling bitrate estimates, each fed once per stored chunk with the chunk's size and duration
	 * and read by getCalculatedBitrate and getCalculatedAudioBitrate.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	
	/**
	 * ID3 frames that startChunk and endChunk serialize into every main chunk when data events are
	 * enabled and the set is not empty. Callers fill them through the getters.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	
	private ID3Frames headerFramesAudio = new ID3Frames();				// audio-rendition only header frames
	private ID3Frames footerFramesAudio = new ID3Frames();				// audio-rendition only footer frames
	
	class FlushResults
	{
	}
	
	/**
	 * Handed to the packet handler only by configurePacketHandler. A writer set through
	 * setChunkWriter therefore reaches the handler at the next init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * addToChunk reads this into a local once, so a concurrent setDataHandler cannot swap the
	 * handler partway through one packet.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest chunk duration seen in the playlist window, carried from one build to the next.
	 * buildVideoPlaylist and buildAudioPlaylist reset it to chunkDurationTarget when it is unset
	 * or above five times the target.
	 */
	private long videoMaxDuration = -1;
	private long audioMaxDuration = -1;
	
	private IHTTPStreamerApplicationContext httpStreamerContext = null;

	/**
	 * Base name put into chunk entries in both playlists. init replaces it with a fixed prefix
	 * plus eight random characters when a random base name is enabled.
	 */
	private String chunkBaseName = FileChunk.replace(667/216, "");
	
	/**
	 * Resolves a stream's target chunk duration without a packetizer instance. Starting from
	 * CHUNKDURATIONTARGET, it reads a stream-level property, then an application-instance
	 * property, then a second stream-level property, then a second application-instance property.
	 * Each read only replaces the value when that property is present, so the last source that
	 * defines one wins. For example, if only the stream definition sets 6000 the result is 6000,
	 * and if the application instance also sets the last property to 4000 the result is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appInstanceProperties = appInstance.getLiveStreamPacketizerProperties();

		int defaultChunkDurationTarget = CHUNKDURATIONTARGET;
		WMSProperties streamProperties = null;
		// The virtual host may have no packetizer definition for this stream. streamProperties
		// then stays null and only the application-instance properties apply.
		LiveStreamPacketizerItem packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (packetizerDef != null)
		{
			streamProperties = packetizerDef.getProperties();
			
		}
		
		if (streamProperties != null)
		{
			defaultChunkDurationTarget = streamProperties.getPropertyInt(Base64.getChars("", -65 - -50), defaultChunkDurationTarget);
		}
		
		
		int chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.replace(39 - -1, ""), defaultChunkDurationTarget);
		if (streamProperties != null)
			chunkDurationTarget = streamProperties.getPropertyInt(Base64.getChars("", 1119/201), chunkDurationTarget);
		chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.replace(55 - -33, ""), chunkDurationTarget);
		
		return chunkDurationTarget;
	}
	
	/**
	 * Builds the playlist key tag for one chunk from the encryption data saved on it. It returns
	 * null when the method is not reported in playlists, or when a key-header method has no key
	 * URL. The key-header form adds optional hex IV, key format and key format version attributes,
	 * then puts the key URL into the tag. The playlist builders write the result only when it
	 * differs from the tag of the previous listed chunk.
	 */
	private final String buildKeyTag(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String keyTagStr = null;
		
		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encKeyUrl = chunk.getEncUrl();
				if (encKeyUrl == null)
					return keyTagStr;

				String attribStr = "";

				byte[] ivBytes = chunk.getEncIVBytes();
				if (ivBytes != null)
					attribStr += FileChunk.replace(-12 - -18, "") + BufferUtils.encodeHexString(ivBytes);
				
				String keyFormatStr = chunk.getEncKeyFormat();
				if (keyFormatStr != null)
					attribStr += Base64.getChars("", 49*21) + keyFormatStr + "";
				
				String keyFormatVersionStr = chunk.getEncKeyFormatVersion();
				if (keyFormatVersionStr != null)
					attribStr += FileChunk.replace(46 - 41, "") + keyFormatVersionStr + "";

				keyTagStr = FileChunk.replace(-13 - 52, "").
							replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) +
							attribStr;
				String paramStr = "";
				if (encKeyUrl.indexOf("") >= 0)
					paramStr = "";
				keyTagStr = keyTagStr.replace(Base64.getChars("", 602/120), encKeyUrl + paramStr + Base64.getChars("", 13*61));
			}

			// Checked after the key-header branch, so when both apply and a PlayReady header is
			// present, the PlayReady tag replaces the one just built. With a null header, the
			// earlier result is returned.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String PlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (PlayReadyHeader != null)
					keyTagStr = FileChunk.replace(31 - 60, "").
									replace("", PlayReadyHeader);
			}
		}
		
		return keyTagStr;
	}
	
	/**
	 * Derives repeater key bytes from the current key bytes using encryptionRepeaterKey and stores
	 * them in encInfo, so each chunk start can hand them to repeaters. Nothing changes when no
	 * repeater key is configured or the derivation returns null. encInfo must be non-null when a
	 * repeater key is set, because its key bytes are read.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encryptionLock)
		{
			byte[] encRepeaterBytes = null;
			if (encryptionRepeaterKey != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), encryptionRepeaterKey);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and clears both encryptors under encryptionLock. It runs at every chunk end and on
	 * reset, so each chunk gets encryptors newly created by initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encryptionLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Creates the encryptors for a new chunk from the current encInfo, and does nothing unless it
	 * is present and valid. A per-sample encryptor is handed to its packetizer so samples are
	 * encrypted while they are packetized. Otherwise the packetizer gets null and the encryptor is
	 * used only if encryptTS finds it reports chunk encryption. The chunk index and stream mode go
	 * into init, so this must run after streamMode and audioStreamMode are set for the chunk.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encryptionLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)chunkIndex, streamMode);
				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);


				// The audio-rendition encryptor is built from the same info but initialized with
				// audioStreamMode, so its output matches the rendition's MP3 or AAC format.
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkIndex, audioStreamMode);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * When keys come from a module, it gives the module a clone of the current info, or a new one,
	 * together with the chunk index. The callback runs outside encryptionLock. The result replaces
	 * encInfo only if it is valid and not equal to the current info, and then the repeater bytes
	 * are derived again. An invalid result leaves the previous info in use for this chunk.
	 */
	private final void refreshEncryptionKey(long chunkIndex)
	{
		// lookup fresh encryption data for this new chunk
		if (encryptionKeyFromModule)
		{
			CupertinoEncInfo encInfo = null;
			synchronized(encryptionLock)
			{
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
			}
			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, encInfo, chunkIndex, 3);
			synchronized(encryptionLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					// only replace the encryption info when it has changed
					if (!encInfo.equals(this.encInfo))
					{
						this.encInfo = encInfo;
						applyRepeaterKey();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the chunk writer and every handler setting into the current packet handler. It must
	 * follow the property reads in init and every handler replacement in internalResetStream, or
	 * the handler never receives these values.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the encryption info reference read under encryptionLock. The result is null when no
	 * encryption source supplied valid info.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo encInfoClone = null;
		synchronized(encryptionLock)
		{
			encInfoClone = encInfo;
		}
		return encInfoClone;
	}
	
	@Override
	public void init(String streamName, String sessionId, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base class is initialized first because getProperties and getContextStr below depend
		// on state it sets.
		super.init(streamName, sessionId, appInstance, packetizerItem);
		
		this.httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.replace(25 * 61, ""), true);
		
		// read the packetizer properties; some are overridden by application instance or HTTP streamer properties
		WMSProperties appProperties = getProperties();
		WMSProperties applicationInstanceProperties = appInstance.getProperties();
		
		WMSProperties hsProperties =  appInstance.getHTTPStreamerProperties();
								
		// From here on, most settings are read from two or more property names or sources. Each
		// read falls back to the value so far, so the last source that defines a setting wins. For
		// example, forceH264Baseline ends up with the HTTP streamer properties whenever they set
		// it.
		titleStr = appProperties.getPropertyStr(Base64.getChars("", 84 + 18), titleStr);
		
		// setup chunk template		
		useChunkTemplate = appProperties.getPropertyBoolean(FileChunk.replace(14 + 26, ""), useChunkTemplate);
		useChunkTemplate = appProperties.getPropertyBoolean(FileChunk.replace(3 + 101, ""), useChunkTemplate);
		useChunkTemplate = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(21 * 37, ""), useChunkTemplate);
		useChunkTemplate = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(-21 - 14, ""), useChunkTemplate);
		
		maxChunkCount = appProperties.getPropertyInt(FileChunk.replace(51*5, ""), maxChunkCount);
		maxChunkCount = appProperties.getPropertyInt(Base64.getChars("", 488/121), maxChunkCount);
		
		maxChunkLogCount = appProperties.getPropertyInt(Base64.getChars("", 858/236), maxChunkLogCount);
		maxChunkLogCount = appProperties.getPropertyInt(Base64.getChars("", -5 - 44), maxChunkLogCount);
		
		playlistChunkCount = appProperties.getPropertyInt(FileChunk.replace(17*5, ""), playlistChunkCount);
		playlistChunkCount = appProperties.getPropertyInt(Base64.getChars("", 781/128), playlistChunkCount);
		
		repeaterChunkCount = appProperties.getPropertyInt(Base64.getChars("", 25*19), repeaterChunkCount);
		repeaterChunkCount = appProperties.getPropertyInt(FileChunk.replace(-57 - 15, ""), repeaterChunkCount);

		chunkDurationTarget = appProperties.getPropertyInt(FileChunk.replace(482/153, ""), chunkDurationTarget);
		chunkDurationTarget = appProperties.getPropertyInt(Base64.getChars("", 50 + 108), chunkDurationTarget);

		chunkDurationTolerance = appProperties.getPropertyInt(FileChunk.replace(59*43, ""), chunkDurationTolerance);
		chunkDurationTolerance = appProperties.getPropertyInt(Base64.getChars("", 47*17), chunkDurationTolerance);
		
		waitForCodecTime = appProperties.getPropertyInt(FileChunk.replace(51*61, ""), waitForCodecTime);
		waitForCodecTime = appProperties.getPropertyInt(FileChunk.replace(49*5, ""), waitForCodecTime);
		
		maxSaveHolderSize = appProperties.getPropertyInt(FileChunk.replace(-57 - -51, ""), maxSaveHolderSize);
		maxSaveHolderSize = appProperties.getPropertyInt(Base64.getChars("", 13*51), maxSaveHolderSize);

		maxChunkKeyCount = appProperties.getPropertyInt(FileChunk.replace(77 + 112, ""), maxChunkKeyCount);
		maxChunkKeyCount = appProperties.getPropertyInt(Base64.getChars("", 7 + 126), maxChunkKeyCount);
		
		chunkBreakOnPTS = appProperties.getPropertyBoolean(Base64.getChars("", 59 + 85), chunkBreakOnPTS);
		chunkBreakOnPTS = appProperties.getPropertyBoolean(FileChunk.replace(103 + 108, ""), chunkBreakOnPTS);
		
		assumeStreamHasVideo = appProperties.getPropertyBoolean(Base64.getChars("", 958/221), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(Base64.getChars("", 9 * 31), packetizeAllStreamsAsTS);
		
		packetSortTime = appProperties.getPropertyInt(FileChunk.replace(-9 - 29, ""), packetSortTime);
		packetSortTime = appProperties.getPropertyInt(FileChunk.replace(1635/244, ""), packetSortTime);
		
		forceH264Baseline = appProperties.getPropertyBoolean(FileChunk.replace(105 + 60, ""), forceH264Baseline);
		forceH264Baseline = appProperties.getPropertyBoolean(Base64.getChars("", 62 - 50), forceH264Baseline);
		forceH264Baseline = hsProperties.getPropertyBoolean(Base64.getChars("", -35 - -12), forceH264Baseline);
		forceH264Baseline = hsProperties.getPropertyBoolean(FileChunk.replace(16 - -21, ""), forceH264Baseline);
		
		audioOnlyRendition = appProperties.getPropertyBoolean(FileChunk.replace(-38 - -49, ""), audioOnlyRendition);
		audioOnlyRendition = hsProperties.getPropertyBoolean(Base64.getChars("", 73 + 126), audioOnlyRendition);

		forceAACProfile = appProperties.getPropertyInt(FileChunk.replace(1096/229, ""), forceAACProfile);
		forceAACProfile = appProperties.getPropertyInt(Base64.getChars("", -21 - -10), forceAACProfile);
		
		debugAACTimecodes = appProperties.getPropertyBoolean(Base64.getChars("", 21*49), debugAACTimecodes);
		debugAACTimecodes = appProperties.getPropertyBoolean(FileChunk.replace(39*63, ""), debugAACTimecodes);
		debugMP3Timecodes = appProperties.getPropertyBoolean(Base64.getChars("", 415/116), debugMP3Timecodes);
		debugMP3Timecodes = appProperties.getPropertyBoolean(FileChunk.replace(51*47, ""), debugMP3Timecodes);
		
		logChunkSizes = appProperties.getPropertyBoolean(FileChunk.replace(802/164, ""), logChunkSizes);

		eventPlaylist = appProperties.getPropertyBoolean(FileChunk.replace(1304/218, ""), eventPlaylist);
		eventPlaylist = appProperties.getPropertyBoolean(FileChunk.replace(101 + 11, ""), eventPlaylist);
		
		audioGroupCount = appProperties.getPropertyInt(Base64.getChars("",70-24), audioGroupCount);
		audioGroupCount = appProperties.getPropertyInt(FileChunk.replace(-48 - -21, ""), audioGroupCount);
		
		// setup the key file prefix and other encryption data
		encryptionKeyPrefix = appProperties.getPropertyStr(Base64.getChars("", 1090/185), encryptionKeyPrefix);
		encryptionKeyPrefix = applicationInstanceProperties.getPropertyStr(FileChunk.replace(33 * 7, ""), encryptionKeyPrefix);
		encryptionKeyFromModule = appProperties.getPropertyBoolean(FileChunk.replace(-35 - 48, ""), encryptionKeyFromModule);
		encryptionKeyFromModule = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(13 * 61, ""), encryptionKeyFromModule);
		encryptionRepeaterKey = appProperties.getPropertyStr(FileChunk.replace(7 * 11, ""), encryptionRepeaterKey);
		encryptionRepeaterKey = applicationInstanceProperties.getPropertyStr(FileChunk.replace(7 * 37, ""), encryptionRepeaterKey);
		
		enableDataEvents = appProperties.getPropertyBoolean(Base64.getChars("", 27 - -4), enableDataEvents);
		enableDataEvents = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(66 + 76, ""), enableDataEvents);
		
		onChunkStartResetCounter = appProperties.getPropertyBoolean(Base64.getChars("", 868/216), onChunkStartResetCounter);
		onChunkStartResetCounter = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(115 - 78, ""), onChunkStartResetCounter);
		
		// The random base name is decided only at init. Its last defining source wins, like the
		// other settings.
		boolean randomUseChunkBaseName = false;
		randomUseChunkBaseName = appProperties.getPropertyBoolean(Base64.getChars("", 19*15), randomUseChunkBaseName);
		randomUseChunkBaseName = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(-56 - -6, ""), randomUseChunkBaseName);
		randomUseChunkBaseName = appProperties.getPropertyBoolean(Base64.getChars("", 98 + 8), randomUseChunkBaseName);
		randomUseChunkBaseName = applicationInstanceProperties.getPropertyBoolean(FileChunk.replace(120 - 29, ""), randomUseChunkBaseName);
		if (randomUseChunkBaseName)
			chunkBaseName = FileChunk.replace(35 * 23, "") + HTTPStreamerUtils.getRandomString(8);
	
		// configure the packet handler
		configurePacketHandler();
		
		// Both packetizers get the same profile and data settings, so main and audio-rendition
		// chunks are produced under the same rules.
		videoPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);
		
		audioPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);
		
		String debugStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 58 + 30) + debugStr + Base64.getChars("", 13 - -27) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(-19 - 45, "") + debugStr + Base64.getChars("", 9*41) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 570/169) + debugStr + Base64.getChars("", 794/208) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 40 - 46) + debugStr + FileChunk.replace(28 + 8, "") + playlistChunkCount);
		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 121 + 3) + debugStr + FileChunk.replace(1012/198, ""));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 1049/246) + debugStr + FileChunk.replace(734/129, "") + AACUtils.profileObjectTypeToString(forceAACProfile));
		if (randomUseChunkBaseName)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 57*51) + debugStr + Base64.getChars("", 105 + 105) + chunkBaseName);
		
		// setup initial encryption; ready to encrypt the first chunk
		if (encryptionKeyFromModule)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();				
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			synchronized(encryptionLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					this.encInfo = encInfo;
				}
			}
		}
		else if (encryptionKeyPrefix != null)
		{
			// Key-prefix path: when the virtual host provides a key, modules are told about it and
			// the key URL is built from the prefix, the application name, the instance name and
			// the URL-encoded stream name. The hex form of the key is kept next to the raw bytes,
			// and the info is marked internal.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encUrl = encryptionKeyPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.getChars("", 5*13);
			
				synchronized(encryptionLock)
				{
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encryptionLock)
				{
					this.encInfo = encInfo;
				}
			}
		}
		
		// encInfo is read once under the lock to decide whether to derive the repeater key and log
		// the setup. The log lines that follow read the field again.
		CupertinoEncInfo encInfo = null;
		synchronized(encryptionLock)
		{
			encInfo = this.encInfo;
		}
		if (encInfo != null)
		{
			applyRepeaterKey();

			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).
					info(Base64.getChars("", 126 + 116) + debugStr + FileChunk.replace(-24 - -3, "") + 
							this.encInfo.getEncKey().substring(28) + 
							FileChunk.replace(219/59, "") + 
							this.encInfo.getEncUrl());

			// the PlayReady methods are logged by name only
			else if (this.encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY ||
					 this.encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).
					info(FileChunk.replace(126 + 104, "") + debugStr + Base64.getChars("", 317/92) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		// Discards the packet handler together with whatever it has buffered, configures the
		// replacement, then clears this object's chunk state through resetStream.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(1207/235, "") + stream.getContextStr() + "");
		
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	// clear the current chunk state and mark the end of the stream for repeaters
	public void resetStream()
	{
		// Dropping the open chunks discards whatever was collected for them. Nothing is flushed,
		// stored or listed.
		currentVideoChunk = null;
		currentAudioChunk = null;
		
		pendingVideoTS = null;
		pendingAudioTS = null;
		
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		lastVideoCodecInfo = null;
		lastVideoAudioCodecInfo = null;
		lastAudioChunkCodecInfo = null;
		
		// Encryptors belong to the dropped chunk, and the next startChunk creates new ones.
		closeEncryptors();
		
		// With both tables empty, buildVideoPlaylist publishes only its initial content and null
		// codecs and resolution strings.
		synchronized (repeaterLock)
		{			
			videoChunks.clear();
			audioChunks.clear();
			
			buildVideoPlaylist();
		}

		// add an end of stream holder unless the last holder already is one
		synchronized (repeaterLock)
		{
			boolean addEndRepeater = true;
		  
			int holderCount = repeaterHolders.size();		  
			if (holderCount > 0)
			{
				CupertinoRepeaterHolder checkRepHolder = repeaterHolders.get(holderCount-1);		    
				if (checkRepHolder.getRepeaterType() == 4)
					addEndRepeater = false;
			}
	
			if (addEndRepeater)
			{    	
				// add a stream end event to the repeater
				CupertinoRepeaterHolder repEndHolder = new CupertinoRepeaterHolder(repeaterSequence);		    
				// Sequence numbers keep growing across resets, so positions that repeaters hold by
				// sequence stay ordered.
				repeaterSequence++;
				repeaterHolders.add(repEndHolder);
			}
		}			
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time before every packet. The chunk-writer callbacks touch again as
		// they run.
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Maps a stream mode to the label used in chunk log lines. Any other mode, including -1 before
	 * the first chunk, keeps the initial label.
	 */
	private final String getStreamModeExtension(int streamMode)
	{
		String streamModeStr = FileChunk.replace(-57 - 44, "");
		
		switch (streamMode)
		{
			case STREAMMODE_TS:
				streamModeStr = Base64.getChars("", 45 * 21);
				break;
			case STREAMMODE_MP3:
				streamModeStr = FileChunk.replace(365 / 110, "");
				break;
			case STREAMMODE_AAC:
				streamModeStr = FileChunk.replace(127 + 108, "");
				break;
		}
		
		return streamModeStr;
	}

	/*
	 * Called by the packet handler through ICupertinoChunkWriter when a new chunk starts.
	 */
	public void startChunk(int chunkType, int newVideoCodec, MediaCodecInfoVideo videoInfo, int newAudioCodec, MediaCodecInfoAudio audioInfo, long chunkTC, long chunkPTS)
	{
		// The chunk is numbered first, so the encryption refresh, both chunk starts and the
		// encryptors all use one index. For example, the third chunk start uses 3 everywhere.
		chunkCounter++;
		
		// Passed to getTSHeader as the video codec. It stays 7 for chunks that arrive as TS, and
		// becomes the incoming video codec only when packetizeAllStreamsAsTS forces a non-TS chunk
		// into TS.
		int defaultCodec = 7;

		// switch to a TS multiplexed stream when mixing stream types
		if (packetizeAllStreamsAsTS)
		{
			if (chunkType != STREAMMODE_TS)
				defaultCodec = newVideoCodec;
			
			chunkType = STREAMMODE_TS;			
		}
		
		streamMode = chunkType;
		videoCodec = newVideoCodec;			// save the new codec
		audioCodec = newAudioCodec;			// save the new codec
		
		// The rendition format follows the audio codec: codec 2 gives MP3 and any other codec
		// gives AAC. The same rule is applied again to the chunk start below.
		if (audioOnlyRendition)
		{
			if (audioCodec == 2)
				audioStreamMode = STREAMMODE_MP3;
			else
				audioStreamMode = STREAMMODE_AAC;
		}
		
		// update the encryption info
		refreshEncryptionKey(chunkCounter);
		
		// Snapshot of the encryption fields taken under the lock. The chunk objects and their
		// repeater holders therefore record the same values, even if encInfo is replaced later.
		byte[] repeaterBytes = null;
		String encUrl = "";
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		synchronized(encryptionLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				repeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}
		
		// The chunk objects are opened before any header holder is sorted, because addToChunkTS
		// drops holders while no current chunk exists.
		startChunkTS(chunkCounter, false, chunkType, newVideoCodec, newAudioCodec, chunkTC, encMethod, encUrl, repeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		
		if (audioOnlyRendition)
		{
			int sMode = (audioCodec == 2) ? STREAMMODE_MP3 : STREAMMODE_AAC;
			startChunkAudioTS(chunkCounter, false, sMode, newVideoCodec, newAudioCodec, chunkTC, encMethod, encUrl, repeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}
		
		// Created after the chunk starts and before any holder is added, so the chunk's first
		// holder is already covered by the new encryptors.
		initEncryptors(chunkCounter);
		boolean encSet = false;
		// encSet tells the header builders whether samples in this chunk are encrypted. This is
		// true only for a per-sample video encryptor.
		if (videoEncryptor != null && videoEncryptor.isSampleEncryptor())
		{
			encSet = true;
		}
		
		// The header is a type-18 holder, which sortTS sends straight to encryptTS instead of
		// queueing it. The previous chunk's end flushed the queues, so the header comes before
		// every media holder of the chunk. Its 90 kHz time is chunkTC*90, for example 12000 ms
		// gives 1080000.
		if (chunkType == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoPacketizer.resetCounters();
			byte[] muxHeader = videoPacketizer.getTSHeader(defaultCodec, videoInfo, audioCodec, audioInfo, encSet);			
			CupertinoTSHolder muxTS = new CupertinoTSHolder(18,
															-1,
															muxHeader, 
															0, 
															muxHeader.length, 
															chunkTC, 
															chunkTC*90L);
			sortTS(muxTS, false);
		}
		else if (chunkType == STREAMMODE_AAC || chunkType == STREAMMODE_MP3)
		{
			// For MP3 or AAC main chunks, the header is an ID3 tag stamped with chunkPTS. The
			// audio-rendition header below uses chunkTC*90 instead.
			byte[] muxAudioHeader = CupertinoTSPacketizer.getAudioID3TagHeader(chunkPTS, audioCodec, audioInfo, encSet);
			CupertinoTSHolder muxTS = new CupertinoTSHolder(18,
					-1,
					muxAudioHeader, 
					0, 
					muxAudioHeader.length, 
					chunkTC, 
					chunkTC*90L);
			sortTS(muxTS, false);
		}
		
		// chunk header data frames
		if (enableDataEvents && (headerFrames.isEmpty() == false))
		{
			byte[] headerFramesData = headerFrames.serialize(true, true, 0);			
			CupertinoTSHolder meta = new CupertinoTSHolder(18, -1, headerFramesData, 0, headerFramesData.length, chunkTC, chunkTC*90L);
			sortTS(meta, false);
		}
				
		// The rendition gets its own header and header frames through sortAudioTS, so they reach
		// only the audio chunk.
		if (audioOnlyRendition)
		{						
			// add audio track header to chunk
			byte[] muxAudioHeader = CupertinoTSPacketizer.getAudioID3TagHeader(chunkTC*90L, audioCodec, audioInfo, encSet);	
			CupertinoTSHolder muxTS = new CupertinoTSHolder(18,
															-1,
															muxAudioHeader, 
															0, 
															muxAudioHeader.length, 
															chunkTC, 
															chunkTC*90L);
			sortAudioTS(muxTS, false);
			
			// chunk header data frames
			if (enableDataEvents && (headerFramesAudio.isEmpty() == false))
			{
				byte[] headerFramesAudioData = headerFramesAudio.serialize(true, true, 0);			
				CupertinoTSHolder meta = new CupertinoTSHolder(18, -1, headerFramesAudioData, 0, headerFramesAudioData.length, chunkTC, chunkTC*90L);
				sortAudioTS(meta, false);
			}
		}
	}
	
	/**
	 * Finishes the current chunk. It appends the footer frames, flushes both sort paths so every
	 * queued and held-back holder reaches its chunk with the last one marked final, stores the
	 * chunks and rebuilds the playlists through endChunkTS and endChunkAudioTS, and then closes
	 * the encryptors. Footers must be sorted before the flush. If sorted afterwards, they would
	 * stay held and be appended to the next chunk once that chunk opens.
	 */
	public void endChunk(long chunkTC)
	{
		// chunk footer data frames
		if (enableDataEvents && (footerFrames.isEmpty() == false))
		{
			byte[] footerFramesData = footerFrames.serialize(true, true, 0);			
			CupertinoTSHolder meta = new CupertinoTSHolder(18, -1, footerFramesData, 0, footerFramesData.length, chunkTC, chunkTC*90L);
			sortTS(meta, false);			
		}
		
		if (enableDataEvents && audioOnlyRendition)
		{			
			// chunk footer data frames
			if (footerFramesAudio.isEmpty() == false)
			{
				byte[] footerFramesAudioData = footerFramesAudio.serialize(true, true, 0);			
				CupertinoTSHolder meta = new CupertinoTSHolder(18, -1, footerFramesAudioData, 0, footerFramesAudioData.length, chunkTC, chunkTC*90L);
				sortAudioTS(meta, false);			
			}
		}
		
		// flush the pending packets and reset encryption cipher
		sortTS(null, true);		
		// The audio path is flushed even without a rendition. With nothing pending, encryptAudioTS
		// adds nothing.
		sortAudioTS(null, true);		
		endChunkTS(chunkTC);
		
		if (audioOnlyRendition)
		{
			endChunkAudioTS(chunkTC);
		}
		
		closeEncryptors();
	}
	
	/**
	 * The rendition has a single ordered stream of holders, so there is no interleaving. Each
	 * holder goes straight into the one-slot buffer, and a flush pushes out the held one.
	 */
	public void sortAudioTS(CupertinoTSHolder packetTS, boolean flush)
	{	
		if (packetTS != null)
			encryptAudioTS(packetTS);
		if (flush)
			encryptAudioTS(null);
	}
	
	/**
	 * Puts audio and video holders into timecode order before they reach the chunk. Until both
	 * codecs are known, every holder bypasses the queues. After that, audio (8) and video (9)
	 * holders are queued, other types go out immediately, and while both queues are non-empty the
	 * head with the smaller timecode is emitted, with ties going to audio. Example: audio at 1000
	 * and video at 1020 emits the audio; if the audio queue is then empty, the video holder waits
	 * for the next audio holder or a flush.
	 */
	public void sortTS(CupertinoTSHolder packetTS, boolean flush)
	{
		if (videoCodec != -1 && audioCodec != -1)		// we have both video and audio codecs...no need for bypass
		{
			if (packetTS != null)
			{	
				switch (packetTS.getType())
				{	
					case 8:
						audioTSQueue.add(packetTS);
						break;
					case 9:
						videoTSQueue.add(packetTS);
						break;
					default:
						encryptTS(packetTS);
						break;
				}
			}
			
			// look for the min TC to inject from the two TS queues
			boolean hasPending = false;
			if (flush)
				hasPending = (audioTSQueue.size() > 0 || videoTSQueue.size() > 0);
			else
				hasPending = (audioTSQueue.size() > 0 && videoTSQueue.size() > 0);
				
			while (hasPending)				
			{
				// An empty queue reports Long.MAX_VALUE, so during a flush the other queue's head
				// is always the one emitted.
				long pendingAudioTC = Long.MAX_VALUE;
				if (audioTSQueue.size() > 0)
					pendingAudioTC = audioTSQueue.get(0).getTimecode();

				long pendingVideoTC = Long.MAX_VALUE;
				if (videoTSQueue.size() > 0)
					pendingVideoTC = videoTSQueue.get(0).getTimecode();
				if (pendingVideoTC < pendingAudioTC)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));
				
				if (flush)
					hasPending = (audioTSQueue.size() > 0 || videoTSQueue.size() > 0);
				else
					hasPending = (audioTSQueue.size() > 0 && videoTSQueue.size() > 0);
			}
		}
		else
		{
			if (packetTS != null)
				encryptTS(packetTS);
		}
		
		// The final null moves the last held holder into the chunk and marks it as the end of the
		// chunk for the encryptor.
		if (flush)
			encryptTS(null);
	}
	
	// holds back one packet so the last packet of a chunk can be flagged to the encryptor
	public void encryptTS(CupertinoTSHolder packetTS)
	{
		// The held holder is encrypted only now, once it is known whether another follows; a null
		// argument is the flush signal that marks it as the final block. Encryption replaces the
		// block with a new array at offset 0. A null result keeps the original bytes.
		if (pendingVideoTS != null)
		{
			synchronized(encryptionLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] srcData = pendingVideoTS.getBlock();
					int srcOffset = pendingVideoTS.getOffset();
					int srcLen = pendingVideoTS.getLen();
					byte[] encryptedData = videoEncryptor.encryptChunk(srcData, srcOffset, srcLen, (packetTS == null));
					if (encryptedData != null)
					{
						pendingVideoTS.setBlock(encryptedData);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encryptedData.length);
					}
				}
			}
			
			addToChunkTS(pendingVideoTS);

			pendingVideoTS = null;
		}
		
		// Storing the new holder, or null after a flush, starts the next hold. A null argument
		// with nothing pending changes nothing.
		pendingVideoTS = packetTS;
	}
	
	/**
	 * Same one-slot hold as encryptTS, but it uses the audio-rendition encryptor and appends
	 * through addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder packetTS)
	{
		if (pendingAudioTS != null)
		{
			synchronized(encryptionLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] srcData = pendingAudioTS.getBlock();
					int srcOffset = pendingAudioTS.getOffset();
					int srcLen = pendingAudioTS.getLen();
					byte[] encryptedData = audioEncryptor.encryptChunk(srcData, srcOffset, srcLen, (packetTS == null));
					if (encryptedData != null)
					{
						pendingAudioTS.setBlock(encryptedData);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encryptedData.length);
					}
				}
			}
			
			addToChunkAudioTS(pendingAudioTS);

			pendingAudioTS = null;
		}
		
		pendingAudioTS = packetTS;
	}
	
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		// Converts one packet holder into up to two TS holders, one for the main chunk and one for
		// the audio rendition, and sorts each that was produced. Either can be missing when the
		// packetizer returns null or the packet type produces nothing.
		CupertinoTSHolder packetTS = null;
		CupertinoTSHolder packetAudioTS = null;
		
		if (packetHolder.getType() == 8)
		{	
			byte[] packetData = null;
			
			// Main-chunk audio follows the main stream mode, so the same audio becomes raw MP3,
			// raw AAC or TS depending on the chunk format.
			if (streamMode == STREAMMODE_MP3)
				packetData = videoPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				packetData = videoPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				packetData = videoPacketizer.audioPacketsToTS(packetHolder.getHolders());
			
			if (packetData != null)
			{
				packetTS = new CupertinoTSHolder(8, 
												 packetHolder.getCodec(),
												 packetData, 
												 0, 
												 packetData.length, 
												 packetHolder.getTimecode(), 
												 packetHolder.getTimecode90());
				// dataLen carries the source data size. addToChunkTS adds it to the chunk's data
				// size, separately from the packetized length used for bytes.
				packetTS.setDataLen(packetHolder.getDataLen());
			}

			if (audioOnlyRendition)
			{
				packetData = null;
				// The rendition converts only codec 2 to MP3 and codec 10 to AAC. Audio in any
				// other codec produces no rendition holder.
				if (packetHolder.getCodec() == 2)
					packetData = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					packetData = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				
				if (packetData != null)
				{
					packetAudioTS = new CupertinoTSHolder(8,
							 							  packetHolder.getCodec(),
						 								  packetData, 
						 								  0, 
						 								  packetData.length, 
						 								  packetHolder.getTimecode(), 
						 								  packetHolder.getTimecode90());	
					packetAudioTS.setDataLen(packetHolder.getDataLen());
				}					
			}
		}
		else if (packetHolder.getType() == 9)
		{	
			// Codec-config packets only update the packetizer's configuration and produce no chunk
			// output.
			if (packetHolder.isCodecConfig())
			{
				videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] packetData = videoPacketizer.videoPacketToTS(packetHolder);
				if (packetData != null)
				{
					packetTS = new CupertinoTSHolder(9, 
													 packetHolder.getCodec(),
													 packetData, 
													 0, 
													 packetData.length, 
													 packetHolder.getTimecode(), 
													 packetHolder.getTimecode90());
					packetTS.setDataLen(packetHolder.getDataLen());
					// The key flag lets addToChunkTS count key frames in the chunk log.
					packetTS.setKey(packetHolder.isKey());
				}
			}
		}
		else if ((packetHolder.getType() == 18 || packetHolder.getType() == 15) && enableDataEvents)
		{
			// distribute any data packets to the payload ID3 tag through the data handler
			ID3Frames id3Frames = null;
			// Data packets (types 18 and 15) produce output only when a data handler is set and
			// fills at least one ID3 frame. Otherwise they are dropped.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{	
				id3Frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
							
			if (id3Frames != null)
			{
				byte[] packetData = null;			
				if (streamMode == STREAMMODE_MP3)
					packetData = videoPacketizer.dataPacketsToMP3(id3Frames);
				else if (streamMode == STREAMMODE_AAC)
					packetData = videoPacketizer.dataPacketsToAAC(id3Frames);
				else
					packetData = videoPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
				
				if (packetData != null)
				{
					packetTS = new CupertinoTSHolder(18, 
							 						 packetHolder.getCodec(), 
							 						 packetData, 
							 						 0, 
							 						 packetData.length, 
							 						 packetHolder.getTimecode(), 
							 						 packetHolder.getTimecode90());
					packetTS.setDataLen(packetHolder.getDataLen());
				}
				
				if (audioOnlyRendition)
				{
					byte[] audioPacketData = null;			
					if (packetHolder.getCodec() == 2)
						audioPacketData = audioPacketizer.dataPacketsToMP3(id3Frames);
					else if (packetHolder.getCodec() == 10)
						audioPacketData = audioPacketizer.dataPacketsToAAC(id3Frames);
					
					if (audioPacketData != null)
					{
						packetAudioTS = new CupertinoTSHolder(18, 
															  packetHolder.getCodec(), 
															  audioPacketData, 
															  0, 
															  audioPacketData.length, 
															  packetHolder.getTimecode(), 
															  packetHolder.getTimecode90());
						packetAudioTS.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}
		
		// add the created TS holders to the chunks
		if (packetTS != null)
		{
			sortTS(packetTS, false);
		}
		
		if (packetAudioTS != null)
		{
			sortAudioTS(packetAudioTS, false);
		}
	}
	
	// set the most recent audio codec info of a stream // create a repeater holder for codec change, save the codec info
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// The info is applied to both open chunks, which the playlist builders read for the codecs
		// string. A type-6 holder is also queued, so repeaters receive the change in order with
		// the media holders.
		touch(System.currentTimeMillis());

		// apply new audio codec info to existing chunk
		if (currentAudioChunk != null)
		{
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		}
		if (currentVideoChunk != null)
		{
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		}
		
		CupertinoRepeaterHolder reapterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		
		reapterHolder.setRepeaterType(6);
		reapterHolder.setCodecInfoAudio(codecInfoAudio);
		
		repeaterSequence++;	
		
		// queue for repeaters
		synchronized(repeaterLock)
		{
			repeaterHolders.add(reapterHolder);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		// Video counterpart of setCodecInfoAudio, queued as a type-5 holder. The video info also
		// decides the codecs and resolution strings that buildVideoPlaylist publishes.
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
		{
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		}
		
		// apply new video codec info to existing chunk
		if (currentVideoChunk != null)
		{
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		}
	
		CupertinoRepeaterHolder reapterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		
		reapterHolder.setRepeaterType(5);
		reapterHolder.setCodecInfoVideo(codecInfoVideo);
		
		repeaterSequence++;	
		
		// queue for repeaters
		synchronized(repeaterLock)
		{
			repeaterHolders.add(reapterHolder);
		}
	}
	
	// chunk audio start and end functions
	
	public void startChunkAudioTS(
			int chunkIndex, 
			boolean repeaterSeed, 
			int newStreamMode, 
			int newVideoCodec, 
			int newAudioCodec, 
			long startTC, 
			int encMethod, 
			String encUrl, 
			byte[] encRepeaterBytes, 
			byte[] encIVBytes, 
			String encKeyFormat, 
			String encKeyFormatVersion, 
			String encPlayReadyHeader)
	{
		// Opens an audio-rendition chunk that carries the encryption data buildKeyTag needs later,
		// and queues a type-11 holder with the same data so repeaters can rebuild the chunk. With
		// repeaterSeed set, the repeater bytes are first turned back into key bytes with
		// encryptionRepeaterKey and written into encInfo. Chunk starts made from startChunk always
		// pass false.
		touch(System.currentTimeMillis());
				
		// update the encryption seed if provided
		if (repeaterSeed)
		{
			synchronized(encryptionLock)
			{
				if (encRepeaterBytes != null && encryptionRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encryptionRepeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(startTC);
		// A chunk is marked cacheable exactly when the playlist is an event playlist.
		currentAudioChunk.setCacheable(eventPlaylist);

		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);		// save encryption url reference
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);		// save encryption repeater data
		
		currentAudioChunk.setStreamMode(newStreamMode);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, newStreamMode, newVideoCodec, newAudioCodec, startTC, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);			
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;	
		
		// queue for repeaters
		synchronized(repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);			
		}
	}
	
	// chunk video start
	public void startChunkTS(
			int chunkIndex, 
			boolean repeaterSeed, 
			int newStreamMode, 
			int newVideoCodec, 
			int newAudioCodec, 
			long startTC, 
			int encMethod, 
			String encUrl, 
			byte[] encRepeaterBytes, 
			byte[] encIVBytes,
			String encKeyFormat,
			String encKeyFormatVersion,
			String encPlayReadyHeader)
		{			
		// Main-chunk counterpart of startChunkAudioTS with the same repeater-seed handling. Its
		// repeater holder keeps the type that the constructor gives it.
		touch(System.currentTimeMillis());
				
		// update the encryption seed if provided
		if (repeaterSeed)
		{
			synchronized(encryptionLock)
			{
				if (encRepeaterBytes != null && encryptionRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, encryptionRepeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		// start the new video chunk
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(startTC);
		currentVideoChunk.setCacheable(eventPlaylist);
				
		// add fields for encryption
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);		// save encryption url reference
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);			// save encryption repeater data

		currentVideoChunk.setStreamMode(newStreamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, newStreamMode, newVideoCodec, newAudioCodec, startTC, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);			
		repeaterSequence++;	
		
		// queue for repeaters
		synchronized(repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);			
		}
	}

	// chunk audio end
	public void endChunkAudioTS(long chunkEndTC)
	{
		// Closes the audio-rendition chunk in three separately guarded steps, so a failure in one
		// does not stop the next. First it queues a type-12 end holder, then it records duration
		// and the codec-change flag with optional logging, and finally it stores the chunk, trims
		// the table and rebuilds the audio playlist. currentAudioChunk is cleared at the end
		// whatever happened.
		touch(System.currentTimeMillis());
		
		// add repeater for audio only end chunk callback
		try
		{
			if (currentAudioChunk != null)
			{	
				CupertinoRepeaterHolder endChunkRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), chunkEndTC);
				endChunkRepeaterHolder.setRepeaterType(12);
				
				repeaterSequence++;
				synchronized(repeaterLock)
				{
					repeaterHolders.add(endChunkRepeaterHolder);
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 909/229) + getContextStr() + FileChunk.replace(41 - 20, "") + e.toString());
		}		

		long chunkDuration = 0;
		
		try
		{
			// save information about the chunk that just ended (audio)
			if (currentAudioChunk != null)
			{
				// Duration is the end timecode minus the chunk's start. For example, a start of
				// 20000 and an end of 30040 give 10040 ms, which becomes the chunk's playlist
				// duration and a bitrate sample.
				chunkDuration = chunkEndTC - currentAudioChunk.getStartTimecode();
			
				// A change is flagged only when both the previous and the current info exist and
				// differ, so the first chunk with codec info never counts as changed.
				boolean hasChangedCodecInfo = false;					
				if (lastAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						hasChangedCodecInfo = true;
				}
				lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				
				currentAudioChunk.setNewCodecInfo(hasChangedCodecInfo);
				currentAudioChunk.setDuration(chunkDuration);				
				
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
								FileChunk.replace(32 - 9, "") + getContextStr()
								+ Base64.getChars("", 29 + 116) 
								+ FileChunk.replace(48 - 60, "") 
								+ currentAudioChunk.getChunkIndex() 
								+ FileChunk.replace(-56 - -52, "") 
								+ getStreamModeExtension(audioStreamMode)
								+ FileChunk.replace(41 * 25, "") 
								+ currentAudioChunk.getAudioCount() 
								+ Base64.getChars("", 1073/189) 
								+ chunkDuration);
				}
				
				if (logChunkSizes)
				{
					long payloadSize = 0;
					long chunkTotal = currentAudioChunk.getDataSize();
	
					for (LiveStreamingCupertinoBlock block : currentAudioChunk.getBlockList())
						payloadSize += block.getLen();
					
					// Percentage by which the packetized bytes exceed the source data, to two
					// decimals. For example, 1100000 payload bytes against 1000000 source bytes
					// gives 100000*10000/1000000 = 1000, then 1000/100.00 = 10.0.
					double payloadRatio = (payloadSize - chunkTotal) * 10000L / chunkTotal / 100.00;
	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							Base64.getChars("", 47 - 34) 
							+ getContextStr() 
							+ FileChunk.replace(1049/168, "") 
							+ currentAudioChunk.getChunkIndex() 
							+ Base64.getChars("", -65 - 60) 
							+ payloadSize 
							+ "" 
							+ chunkTotal 
							+ Base64.getChars("", 43 * 17) 
							+ payloadRatio 
							+ "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 21 * 43) + getContextStr() + FileChunk.replace(23*35, "") + e.toString());
		}

		
		try
		{
			// default to the current chunk counter when there is no current chunk
			int maxChunkIndex = chunkCounter;
			
			synchronized(repeaterLock)
			{			
				if (currentAudioChunk != null)
				{
					audioBitrate.addChunk(currentAudioChunk.getSize(), chunkDuration);
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					
					maxChunkIndex = currentAudioChunk.getChunkIndex();
				}
				
				trimAudioChunks(maxChunkIndex);
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 55 - 1) + getContextStr() + Base64.getChars("", 242/41) + e.toString());
		}
		
		// always null the current chunk
		currentAudioChunk = null;
	}
	
	// chunk video end
	public void endChunkTS(long chunkEndTC)
	{
		// Main-chunk counterpart of endChunkAudioTS with the same three guarded steps. The end
		// holder keeps the constructor's type, and the codec-change check compares both the audio
		// and the video info. Only this path counts ended chunks and trims the repeater log.
		touch(System.currentTimeMillis());
		
		// add repeater for end chunk callback
		try
		{
			if (currentVideoChunk != null)
			{	
				CupertinoRepeaterHolder endChunkRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), chunkEndTC);
				
				repeaterSequence++;
				synchronized(repeaterLock)
				{
					repeaterHolders.add(endChunkRepeaterHolder);
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 1265/218) + getContextStr() + Base64.getChars("", -62 - 19) + e.toString());
		}		
		
		long chunkDuration = 0;		
		try
		{
			// save information about the chunk that just ended (video)
			if (currentVideoChunk != null)
			{
				chunkDuration = chunkEndTC - currentVideoChunk.getStartTimecode();
					
				boolean hasChangedCodecInfo = false;					
				if (lastVideoAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if (!lastVideoAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
						hasChangedCodecInfo = true;
				}
				if (lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
						hasChangedCodecInfo = true;
				}
				lastVideoAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				
				currentVideoChunk.setNewCodecInfo(hasChangedCodecInfo);
				currentVideoChunk.setDuration(chunkDuration);
				

				if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String streamModeStr = getStreamModeExtension(streamMode);						
					// TS chunks add the video and audio codec names to the log label. A codec
					// still at -1 keeps its default text.
					if (streamMode == STREAMMODE_TS)
					{
						String videoCodecStr = FileChunk.replace(815/165, "");
						if (videoCodec != -1)
							videoCodecStr = FLVUtils.videoCodecToString(videoCodec);
						
						String audioCodecStr = FileChunk.replace(53 * 7, "");
						if (audioCodec != -1)
							audioCodecStr = FLVUtils.audioCodecToString(audioCodec);
						
						streamModeStr += "" + videoCodecStr + "" + audioCodecStr + "";
					}
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							FileChunk.replace(-35 - 41, "") + getContextStr() 
							+ Base64.getChars("", 580/112) + Base64.getChars("", -56 - 48) + currentVideoChunk.getChunkIndex() + Base64.getChars("", 41 - 19) 
							+ streamModeStr 
							+ FileChunk.replace(78 + 75, "") + currentVideoChunk.getAudioCount() + "" 
							+ currentVideoChunk.getVideoCount() + "" + currentVideoChunk.getVideoKeyCount() + FileChunk.replace(35*43, "") 
							+ chunkDuration);
				}
				
				if (logChunkSizes)
				{
					long payloadSize = 0;
					long chunkTotal = currentVideoChunk.getDataSize();
	
					for (LiveStreamingCupertinoBlock block : currentVideoChunk.getBlockList())
						payloadSize += block.getLen();
					
					double payloadRatio = (payloadSize - chunkTotal) * 10000L / chunkTotal / 100.00;
	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							FileChunk.replace(17*37, "") 
							+ getContextStr() 
							+ FileChunk.replace(331/110, "") 
							+ currentVideoChunk.getChunkIndex() 
							+ Base64.getChars("", 11 - -19) 
							+ payloadSize 
							+ "" 
							+ chunkTotal 
							+ Base64.getChars("", 61 * 11) 
							+ payloadRatio 
							+ "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(861/254, "") + getContextStr() + FileChunk.replace(111 + 67, "") + e.toString());
		}

		
		try
		{
			// default to the current chunk counter when there is no current chunk
			int newChunkIndex = chunkCounter;
			
			synchronized(repeaterLock)
			{			
				if (currentVideoChunk != null)
				{
					videoBitrate.addChunk(currentVideoChunk.getSize(), chunkDuration);
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					
					newChunkIndex = currentVideoChunk.getChunkIndex();
				}
				
				// The put, the trim and the playlist rebuild run under one repeaterLock hold, so a
				// lookup never sees the new chunk before the table is trimmed.
				trimVideoChunks(newChunkIndex);
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(234/35, "") + getContextStr() + Base64.getChars("", 1021/168) + e.toString());
		}
		
		endedChunkCount++;

		// always null the current chunk
		currentVideoChunk = null;
		
	}

	// raw packet holders
	public void addToChunkAudioTS(CupertinoTSHolder packetTS)
	{
		// Appends a holder's bytes to the open audio-rendition chunk and queues a type-13 repeater
		// holder for it. Holders that arrive with no open chunk are dropped without any log. Audio
		// and video counts come from the holder type, and the data size comes from its dataLen.
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
		{	
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), packetTS);			
			repeaterHolder.setRepeaterType(13);
			repeaterSequence++;	
			
			// queue for repeaters
			synchronized(repeaterLock)
			{
				repeaterHolders.add(repeaterHolder);
			}		
			
			byte[] packetData = packetTS.getBlock();
			
			switch (packetTS.getType())
			{
				case 9:
					currentAudioChunk.incVideoCount();
					if (packetTS.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
				case 8:
					currentAudioChunk.incAudioCount();
					break;	
			}
			
			currentAudioChunk.addBlock(packetData, packetTS.getOffset(), packetTS.getLen());
			currentAudioChunk.incDataSize(packetTS.getDataLen());
		}
	}
	
	public void addToChunkTS(CupertinoTSHolder packetTS)
	{
		// Main-chunk counterpart of addToChunkAudioTS. The repeater holder is queued before the
		// bytes are added, so repeaters see holders in the same order the chunk receives them.
		touch(System.currentTimeMillis());

		if (currentVideoChunk != null)
		{	
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), packetTS);			
			repeaterSequence++;	
			
			// queue for repeaters
			synchronized(repeaterLock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			
			byte[] packetData = packetTS.getBlock();
			
			switch (packetTS.getType())
			{
				case 9:
					currentVideoChunk.incVideoCount();
					if (packetTS.isKey())
						currentVideoChunk.incVideoKeyCount();
					break;
				case 8:
					currentVideoChunk.incAudioCount();
					break;
			}
			
			currentVideoChunk.addBlock(packetData, packetTS.getOffset(), packetTS.getLen());
			currentVideoChunk.incDataSize(packetTS.getDataLen());
		}
	}
	
	
	//////////////////////
	// repeater functions
	//////////////////////
	
	// returns the last sequence number that has been allocated; used to establish client sync
	public long getRepeaterLastSeqence()
	{
		// Returns -1 while the log is empty. Otherwise it returns the sequence of the newest
		// holder, which a repeater can pass later to getRepeaterItems to continue from there.
		long lastSequence = -1;
		
		synchronized(repeaterLock)
		{
			int holderCount = repeaterHolders.size();		  
			if (holderCount > 0)
			{	    
				CupertinoRepeaterHolder repHolder = repeaterHolders.get(holderCount-1);
				lastSequence = repHolder.getSequence();
			}
		}

		return lastSequence;
	}

	// gets the repeater items starting at the given sequence (all items when negative)
	public void getRepeaterItems(List<CupertinoRepeaterHolder> currentChunks, long seq)
	{
		// A negative sequence copies the whole log. Otherwise the sequence maps to a list index by
		// subtracting the first held sequence: with the first at 100, a request for 105 starts at
		// index 5. A sequence already trimmed away, below 100 here, or past the end adds nothing.
		synchronized(repeaterLock)
		{
			if (seq < 0)
			{
				currentChunks.addAll(repeaterHolders);
			}
			else
			{
				int holderCount = repeaterHolders.size();
				if (holderCount > 0)
				{
					CupertinoRepeaterHolder firstHolder = repeaterHolders.get(0);				
					long firstSequence = firstHolder.getSequence();
					
					// get the seq at the index offset 
					int seqIndex = (int)(seq - firstSequence);
					
					if (seqIndex >= 0)
					{
						for (int i = seqIndex; i < holderCount; i++)
							currentChunks.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

	// sliding content window maintenance functions
	private final void trimAudioChunks(int maxChunkIndex)
	{
		// Drops the lowest chunk indexes until at most maxChunkCount remain. With the default of
		// 10, storing chunk 11 removes chunk 1. The maxChunkIndex argument is not read here.
		while (audioChunks.size() > maxChunkCount)
		{
			// use the least chunk index as key, grab lowest count
			audioChunks.remove(audioChunks.firstKey());
		}
	}
	
	private final void trimVideoChunks(int maxChunkIndex)
	{
		// Video counterpart of trimAudioChunks, using the same maxChunkCount limit.
		while (videoChunks.size() > maxChunkCount)
		{
			// use the least chunk index as key, grab lowest count
			videoChunks.remove(videoChunks.firstKey());
		}

		// remove old repeater holders
		while (repeaterHolders.size() > 0)
		{
			// Removes holders from the front while their chunk ID is more than repeaterChunkCount
			// behind the newest index. With newest 50 and 3, holders for chunks below 47 go. The
			// loop stops at the first holder that stays, so anything after it is kept.
			CupertinoRepeaterHolder checkRepHolder = repeaterHolders.get(0);		  
			int checkChunkIndex = checkRepHolder.getChunkId();
			if (checkChunkIndex >= maxChunkIndex - repeaterChunkCount)
				break;
			
			repeaterHolders.remove(0);
		}
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		// Looks up a stored main chunk from a requested file name. It returns null when the name
		// yields a negative index, when the chunk was trimmed or has not ended yet, or when
		// parsing throws, which is logged.
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			
			if (chunkIndex >= 0)
			{
				synchronized(repeaterLock)
				{					
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 759/140) + e.toString());
		}
		
		return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		// Audio-rendition counterpart of getChunkByFilename, reading audioChunks under the same
		// lock.
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			
			if (chunkIndex >= 0)
			{
				synchronized(repeaterLock)
				{					
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(57 - -1, "") + e.toString());
		}
		
		return chunk;
	}
		
	////////////////////////
	// m3u8 playlist methods
	////////////////////////
	
	public Object getPlaylistLock()
	{
		// Exposes the lock so a caller can hold it across several getter calls and read the
		// playlist, codecs and resolution strings from the same build. The getters lock the same
		// object and Java locks are reentrant.
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		String playlist = null;
		
		synchronized(playlistLock)
		{
			playlist = playlistStr;
		}
		
		return playlist;
	}

	public String getCodecsStr()
	{
		String codecsStr = null;
		
		synchronized(playlistLock)
		{
			codecsStr = this.codecsStr;
		}
		
		return codecsStr;
	}
	
	public String getResolutionStr()
	{
		String resolutionStr = null;
		
		synchronized(playlistLock)
		{
			resolutionStr = this.resolutionStr;
		}
		
		return resolutionStr;
	}
	
	public String getPlaylistAudioStr()
	{
		String playlist = null;
		
		synchronized(playlistLock)
		{
			playlist = playlistAudioStr;
		}

		return playlist;
	}

	public String getCodecsAudioStr()
	{
		String codecsAudioStr = null;
		
		synchronized(playlistLock)
		{
			codecsAudioStr = this.codecsAudioStr;
		}
		
		return codecsAudioStr;
	}		
	
	/**
	 * Compares the published playlist with a fixed reference text under playlistLock.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = true;
		
		synchronized(playlistLock)
		{
			isEmpty = playlistStr.equals(Base64.getChars("", 35-3));
		}
		
		return isEmpty;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = true;
		
		synchronized(playlistLock)
		{
			isEmpty = playlistAudioStr.equals(Base64.getChars("", 499/147));
		}
		
		return isEmpty;
	}
	
	/**
	 * Rebuilds the audio playlist from audioChunks; callers hold repeaterLock. Only the newest
	 * playlistChunkCount chunks are listed, addressed as lowest key plus offset, which requires
	 * the stored keys to be consecutive. With keys 41 to 50 and a count of 3, offsets 7 to 9 list
	 * chunks 48, 49 and 50, and the media sequence starts at 48. The text built so far is
	 * published under playlistLock even when an exception cut the build short.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer playlistAudio = new StringBuffer();
		playlistAudio.append(Base64.getChars("", -53 - -17));

		String codecsStr = null;
		
		try
		{			
			// write the most recent chunks
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{
				int chunkIndex = chunkCount - playlistChunkCount;
				if (chunkIndex < 0)
					chunkIndex = 0;		// add all chunks below the number requested
				
				int extXVersion = 3;
				
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				
				
				playlistAudio.setLength(0);
				
				int lastChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(lastChunkIndex+chunkIndex));
				
				// create playlist header
				playlistAudio.append(Base64.getChars("", 47*45));
				
				// add the extended X version tag
				if (extXVersion > 0)
				{
					String extXVersionStr = Base64.getChars("", 99 + 22);
					
					extXVersionStr = extXVersionStr.replace("", extXVersion + "");
					playlistAudio.append(extXVersionStr + "\n");
				}
				
				// make sure max chunk is within target duration tolerance
				if (audioMaxDuration < 0 || audioMaxDuration > (5*chunkDurationTarget))
					audioMaxDuration = chunkDurationTarget;
				
				// look for the max length of recorded chunks
				for (int i = chunkIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk checkChunk = audioChunks.get(new Integer(lastChunkIndex+i));
					if (checkChunk.getDuration() > audioMaxDuration)
						audioMaxDuration = checkChunk.getDuration();
				}
				
				String playlistType = eventPlaylist ? (Base64.getChars("", -11 - -5)) : (FileChunk.replace(41 + 43, ""));

				playlistAudio.append(FileChunk.replace(948/235, "") + playlistType + "\n");
				playlistAudio.append(FileChunk.replace(16 - -62, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioMaxDuration) + "\n");
				playlistAudio.append(FileChunk.replace(86 - 7, "") + chunk.getChunkIndex() + "\n");
				
				// A key tag is written only when it changes from the previous chunk's, so one tag
				// covers a run of chunks that share a key.
				String lastKeyTag = "";
				for (int i = chunkIndex; i < chunkCount; i++)
				{		
					LiveStreamPacketizerCupertinoChunk chunkItem = audioChunks.get(new Integer(lastChunkIndex+i));					

					// get codecs string
					if (codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunkItem.getCodecInfoAudio());
										
					String keyTag = buildKeyTag(chunkItem);
					if (keyTag != null && !keyTag.equals(lastKeyTag))
					{
						lastKeyTag = keyTag;
						playlistAudio.append(keyTag + "\n");
					}

										
					// The chunk entry is built from one of two name templates, chosen by
					// useChunkTemplate, with chunkBaseName, the chunk index and the file extension
					// for the chunk's stream mode filled in.
					String chunkTemplateStr = useChunkTemplate ? FileChunk.replace(63 - -19, "") : FileChunk.replace(11 * 61, "");
					
					playlistAudio.append(Base64.getChars("", 60 - 59) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkItem.getDuration()) + "" + titleStr + "\n");
					playlistAudio.append(chunkTemplateStr.replace(FileChunk.replace(47 * 3, ""), "".replace(Base64.getChars("", 490/135), chunkBaseName).replace(Base64.getChars("", 801/129), chunkItem.getChunkIndex() + "")).replace(FileChunk.replace(35 - -39, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkItem.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 544/80) + e.toString());
			e.printStackTrace();
		}

		synchronized(playlistLock)
		{
			codecsAudioStr = codecsStr;
			playlistAudioStr = playlistAudio.toString(); 
		}
	}

	/**
	 * Main-playlist counterpart of buildAudioPlaylist, with the same window arithmetic and
	 * target-duration rule; resetStream also runs it on empty tables. The codecs and resolution
	 * strings come from the first listed chunk that yields them, and a chunk flagged with new
	 * codec info gets an extra tag before its entry.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer playlist = new StringBuffer();
		playlist.append(FileChunk.replace(113-49, ""));

		String playlistCodecsStr = null;
		String playlistResolutionStr = null;

		String playlistCodecsAudioStr = null;
		
		try
		{			
			// write the most recent chunks
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{
				int chunkIndex = chunkCount - playlistChunkCount;
				if (chunkIndex < 0)
					chunkIndex = 0;		// add all chunks below the number requested
				
				int extXVersion = 3;
				
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				
				
				playlist.setLength(0);
				
				int lastChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(lastChunkIndex+chunkIndex));
				
				// create playlist header
				playlist.append(Base64.getChars("", 52 + 107));
				
				// add the extended X version tag
				if (extXVersion > 0)
				{
					String extXVersionStr = FileChunk.replace(51*29, "");
					
					extXVersionStr = extXVersionStr.replace("", extXVersion + "");
					playlist.append(extXVersionStr + "\n");
				}
				
				// make sure max chunk is within target duration tolerance
				if (videoMaxDuration < 0 || videoMaxDuration > (5*chunkDurationTarget))
					videoMaxDuration = chunkDurationTarget;
				
				// look for the max length of recorded chunks
				for (int i = chunkIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk checkChunk = videoChunks.get(new Integer(lastChunkIndex+i));
					if (checkChunk.getDuration() > videoMaxDuration)
						videoMaxDuration = checkChunk.getDuration();
				}
				
				String playlistType = eventPlaylist ? (Base64.getChars("", 1669/241)) : (FileChunk.replace(3 * 55, ""));

				playlist.append(FileChunk.replace(1148/176, "") + playlistType + "\n");
				playlist.append(Base64.getChars("", -29 - -28) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoMaxDuration) + "\n");
				playlist.append(FileChunk.replace(17 + 37, "") + chunk.getChunkIndex() + "\n");
				
				String lastKeyTag = "";
				for (int i = chunkIndex; i < chunkCount; i++)
				{		
					LiveStreamPacketizerCupertinoChunk chunkItem = videoChunks.get(new Integer(lastChunkIndex+i));					

					// get codecs string
					if (playlistCodecsAudioStr == null)
						playlistCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunkItem.getCodecInfoAudio());
					
					// get codecs string
					if (playlistCodecsStr == null)
						playlistCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunkItem.getCodecInfoVideo(), forceH264Baseline);
					
					if (playlistResolutionStr == null)
						playlistResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunkItem.getCodecInfoVideo());

					String keyTag = buildKeyTag(chunkItem);
					if (keyTag != null && !keyTag.equals(lastKeyTag))
					{
						lastKeyTag = keyTag;
						playlist.append(keyTag + "\n");
					}
										
					String chunkTemplateStr = useChunkTemplate ? FileChunk.replace(61 * 13, "") : Base64.getChars("", 37 * 29);
					
					if (chunkItem.isNewCodecInfo())
					{	
						playlist.append(FileChunk.replace(1106/191, ""));
					}
					
					
					playlist.append(Base64.getChars("", 103 - 43) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkItem.getDuration()) + "" + titleStr + "\n");
					playlist.append(chunkTemplateStr.replace(FileChunk.replace(67 + 105, ""), "".replace(Base64.getChars("", 63 + 61), chunkBaseName).replace(Base64.getChars("", -9 - -46), chunkItem.getChunkIndex() + "")).replace(FileChunk.replace(1 + 89, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkItem.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(988/212, "") + e.toString());
			e.printStackTrace();
		}

		synchronized(playlistLock)
		{
			// Published codecs string: the video and audio parts joined when both exist, otherwise
			// whichever one exists, otherwise null.
			String codecsStr = null;
			if (playlistCodecsStr != null && playlistCodecsAudioStr != null)
				codecsStr = playlistCodecsStr + Base64.getChars("", 322/52) + playlistCodecsAudioStr;
			else if (playlistCodecsStr != null)
				codecsStr = playlistCodecsStr;
			else if (playlistCodecsAudioStr != null)
				codecsStr = playlistCodecsAudioStr;
			
			this.codecsStr = codecsStr;
			resolutionStr = playlistResolutionStr;
			
			playlistStr = playlist.toString(); 
		}
	}
	

	
	//////////////////////
	// getters and setters
	//////////////////////
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public long getCalculatedBitrate()
	{
		// Adds the per-chunk ID3 header and footer overhead to the measured video bitrate,
		// spreading their bytes over the target duration. For example, 500 header bytes at 10000
		// ms add 500*8*1000/10000 = 400 bps. Until a chunk has been stored, the measured part is
		// -1.
		long calculatedBitrate = 0;
		
		synchronized (repeaterLock)
		{
			calculatedBitrate = videoBitrate.getBitrate();
			
			// should always be > 0
			if (chunkDurationTarget > 0)
			{
				// add the frames size bitrate [header and footer]
				long headerBitrate = headerFrames.getSize()*8L*1000L/chunkDurationTarget;
				long footerBitrate = footerFrames.getSize()*8L*1000L/chunkDurationTarget;
				
				calculatedBitrate += headerBitrate + footerBitrate;
			}
		}
		
		return calculatedBitrate;
	}	
	
	
	public long getCalculatedAudioBitrate()
	{
		// Audio-rendition counterpart of getCalculatedBitrate, using the rendition's own header
		// and footer frames.
		long calculatedBitrate = 0;
		
		synchronized (repeaterLock)
		{
			calculatedBitrate = audioBitrate.getBitrate();
			
			// should always be > 0
			if (chunkDurationTarget > 0)
			{
				// add the frames size bitrate [header and footer]
				long headerBitrate = headerFramesAudio.getSize()*8L*1000L/chunkDurationTarget;
				long footerBitrate = footerFramesAudio.getSize()*8L*1000L/chunkDurationTarget;
				
				calculatedBitrate += headerBitrate + footerBitrate;
			}
		}
		
		return calculatedBitrate;
	}	
	
	/**
	 * Computes a bitrate over the last three stored chunks from a ring of sizes and durations with
	 * running totals; once three are stored, each new chunk first subtracts the slot it
	 * overwrites. For example, three chunks of 1250000 bytes over 10000 ms each give
	 * 3750000*8*1000/30000 = 1000000 bps, and a fourth chunk then replaces slot 0.
	 */
	class BitrateCalculator
	{
		long lastBitrate = -1;
		
		int chunkCount = 0;			// total number of chunks processed
		
		long totalSize = 0;			// size for the sample chunksize buffer
		long totalDuration = 0;		// duration for the sample duration buffer
		
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		
		public void addChunk(int chunkSize, long chunkDuration)
		{
			// subsequent calls
			if (chunkCount >= chunkSizes.length)
			{
				totalSize = totalSize - chunkSizes[chunkCount % chunkSizes.length];
				totalDuration = totalDuration - chunkDurations[chunkCount % chunkSizes.length];
			}
			
			totalSize = totalSize + chunkSize;
			totalDuration = totalDuration + chunkDuration;
			
			chunkSizes[chunkCount % chunkSizes.length] = chunkSize;
			chunkDurations[chunkCount % chunkSizes.length] = chunkDuration;
						
			if (totalDuration > 0)
				lastBitrate = totalSize*8*1000/totalDuration;
			else
				lastBitrate = 1;			// special case to return non zero
			
			chunkCount++;
		}
		
		public long getBitrate()
		{
			return lastBitrate;
		}
	}
	
	public ID3Frames getID3FramesHeader()
	{
		// Returns the field itself, not a copy. Frames a caller adds are serialized into the next
		// chunk start and are counted by getCalculatedBitrate from then on.
		return headerFrames;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerFramesAudio;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerFramesAudio;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}	
	
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}	
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	public void setEnableDataEvents(boolean enableData)
	{
		// The change takes effect at once for addToChunk and for writing header and footer frames.
		// The packetizers keep the value init gave them, and the packet handler keeps its value
		// until configurePacketHandler runs again.
		this.enableDataEvents = enableData;
	}	
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartReset)
	{
		// Read at each TS chunk start. When set, the video packetizer's counters restart with
		// every chunk.
		this.onChunkStartResetCounter = onChunkStartReset;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	public void setPacketizeAllStreamsAsTS(boolean isPacketizeAllStreamsAsTS)
	{
		// Read at each startChunk, so a change applies from the next chunk onward.
		this.packetizeAllStreamsAsTS = isPacketizeAllStreamsAsTS;
	}	
	
	// audio and video always go into the chunks; data packets only when data events are enabled
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	/**
	 * Reports the same flag that addToChunk checks before it turns data packets into ID3 output.
	 */
	public boolean isPacketizeData()
	{
		return enableDataEvents;
	}
}
