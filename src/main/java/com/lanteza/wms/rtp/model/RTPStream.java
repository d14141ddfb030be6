/*
 * Holds the state of one RTP/RTSP media stream: its tracks keyed by track id, the server-side
 * IMediaStream it creates, an optional media reader for non-live sources, and settings copied from
 * application properties. getAppInstance resolves the application instance through the session's
 * vhost and lets initProperties load configuration the first time it succeeds. describe then
 * builds the SDP text and creates the tracks, createStream makes the clientless stream, play or
 * record run startPlayback, idle drives output and session timeouts, and shutdown tears it all
 * down. Most mutable fields are guarded by streamLock, which is also handed to the RTP player;
 * timeout counters use timeoutLock, and repeater bookkeeping synchronizes on repeaterStreamNames.
 * Packet inspection for codec selection, RTP-Info and publish readiness goes through the two
 * getLastPacketsByType methods, which return audio, video, audio-config and video-config packets
 * in that array order.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Values used as the type of an RTSPExtraLine. describe appends STREAM lines at session level,
	 * AUDIO lines inside the audio media section, and VIDEO lines inside both the video section
	 * and the single MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * startPlayback sets the mode only while it is still MODE_UNKNOWN, so the first play or record
	 * call fixes it. isModePublish and isModePlay then choose the publish or play branch in
	 * createStream, startPlayback and idle.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * avSyncNameToId maps configured names onto these ids. isAVSyncNonSR is true for SYSTEMCLOCK
	 * and RTPTIMECODE and false for SENDERREPORT and UNKNOWN.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri"; 
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * tracks maps track id to track and is guarded by streamLock. internalTracks is a separate set
	 * that getMetadataPacket uses instead of tracks whenever it is non-empty. trackIdMap maps an
	 * index string to a track id.
	 */
	private Map<String,RTPTrack> tracks = new HashMap<String,RTPTrack>();
	private Map<String,RTPTrack> internalTracks = new HashMap<String,RTPTrack>();
	private Map<String,String> trackIdMap = new HashMap<String,String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Guards tracks, the created stream, playback flags and the VOD timecodes. createStream hands
	 * the same object to the RTPPlayer through setLock, so player and stream code share one
	 * monitor.
	 */
	private Object streamLock = new Object();

	/**
	 * Read from the RTP properties in initProperties and exposed through isResyncAudioVideoOnSR;
	 * nothing in this class acts on it.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	private Map<String,String> streamInfoMap = new HashMap<String,String>();
	private Map<String,String> streamAttributesMap = new HashMap<String,String>();
	
	/**
	 * Ids of tracks that have already caused a metadata packet. checkSendMetadata sends at most
	 * once per id until resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	
	private String host = null;
	private String outHost = null;
	private String appName = Base64.getChars("", 211 / 35);
	private String appInstanceName = Base64.getChars("", -36 - -44);
	private String streamName = FileChunk.replace(26 - 41, "");
	private String streamNameLogging = Base64.getChars("", 47 - -58);
	private String streamExt = Base64.getChars("", -14 - -52);
	private String streamQueryStr = "";

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.replace(-51 - 32, "");
	private String rtspConnectionAddressType = Base64.getChars("", -2 - 27);
	private String rtspOriginIpAddress = FileChunk.replace(27 * 9, "");
	private String rtspOriginAddressType = Base64.getChars("", 23 * 27);
	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * Session id and version start at -1 and are kept only for callers through their getters and
	 * setters.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	private IUDPTransport udpTransport = null;
	
	/**
	 * The default is replaced by the application instance's value in createStream. startPlayback
	 * can later force SYSTEMCLOCK for streams with at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Together with firstTimecode this anchors getNormalizedNTPTimecode: the first timecode it
	 * sees maps to the wall-clock time at which this object was constructed.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1L;
	/**
	 * Serves as the monitor for lockRepeaterStreams and unlockRepeaterStreams; the class never
	 * adds names to it. mediaCasterStreamItems collects the items acquired while locking, so that
	 * unlocking can release them.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Makes lockRepeaterStreams act at most once; unlockRepeaterStreams does nothing unless this
	 * flag is set.
	 */
	private boolean repeaterLocked = false;
	
	/**
	 * Checked once without the lock and again inside streamLock, so initProperties copies
	 * configuration a single time even under concurrent getAppInstance calls.
	 */
	private boolean propertiesInitialized = false;
	/**
	 * Compared against the stream's elapsed time in isPublishStreamReady. Once exceeded, the
	 * stream counts as ready even without packets; a value of zero or less disables this shortcut.
	 */
	private int publishReadyTimeout = 10000;
	private String metadataProviderClassName = null;
	
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether isPublishStreamReady waits for audio and video packets. lockRepeaterStreams can
	 * override both flags from the media caster definition and then from the application's media
	 * caster properties.
	 */
	private boolean requireAudioReady = true;
	private boolean requireVideoReady = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * getAutoAllocateInterleavePorts hands out 0, 2, 4 and so on, reserving two channel numbers
	 * per call.
	 */
	private int nextInterleaveChannel = 0;
	private boolean live = false;
	
	private IMediaReader mediaReader = null;
	/**
	 * When true and the source is not live, createStream creates and opens a media reader for the
	 * stream name and extension.
	 */
	private boolean createMediaReader = true;
	/**
	 * Default RTSP session timeout in milliseconds. initProperties replaces it with the
	 * application's value, and idle treats zero or less as no timeout.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaxPendingWriteBytes = 0;
	
	/**
	 * touch bumps touchCounter; isTimeout compares it with lastTouchCounter and measures idle time
	 * from lastTimeoutCheckTime. All three fields are guarded by timeoutLock rather than
	 * streamLock.
	 */
	private long touchCounter = 0L;
	private Object timeoutLock = new Object();
	private long lastTouchCounter = -1L;
	private long lastTimeoutCheckTime = -1L;
	
	/**
	 * paused starts true, is cleared by startPlayback and is set again by pause. resetPlayStream
	 * is raised when a started stream is played again with a range. streamStarted becomes true at
	 * the end of the first startPlayback and gates its one-time setup.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;

	/**
	 * VOD timecodes in milliseconds. startPlayback sets vodStartTimeTC to the position the reader
	 * was sought to and copies it into vodLastTimeTC. vodPlayLen is nonzero only when the
	 * requested range ends at the file's duration.
	 */
	private long vodStartTimeTC = 0L;
	private long vodLastTimeTC = 0L;
	private long vodPlayLen = 0L;
	
	/**
	 * When set, describe takes the SDP layout, multicast addresses and ports from it.
	 * startPlayback and idle then skip VOD repositioning and player-driven output.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.getChars("", 35 - -50);
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;

	/**
	 * Result of getRTPInfo: the RTP-Info text and the sequence numbers of the audio and video
	 * packets it was built from, with -1 meaning none was found. startPlayback passes any
	 * non-negative value to the player as a target packet sequence.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1L;
		long videoSeq = -1L;
	}
	
	/**
	 * An extra SDP line supplied through putRTSPSessionExtraLine; type is one of the SDPLOCATION
	 * constants and decides where describe inserts the text.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int type = 0;
		
		public RTSPExtraLine(int type, String text)
		{
			this.type = type;
			this.text = text;
		}
	}
	
	/**
	 * Stores only the context and id; names, session and configuration arrive later through
	 * setters and the lazy getAppInstance/initProperties path.
	 */
	public RTPStream(RTPContext rtpContext, String id)
	{
		this.rtpContext = rtpContext;
		streamId = id;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the track's back-reference before storing it; a track with the same id replaces the
	 * earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but stores into internalTracks, the set that getMetadataPacket prefers.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}

	public void incrementMediaInBytes(long count)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(count);
		}
	}
	
	/**
	 * Looser lookup that accepts a track whose id is a suffix of the given id, such as
	 * "a/b/track1" for a track "track1", or one equal to it ignoring case. The first match in
	 * hash-map order wins, so when several ids are suffixes the result depends on map order.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				// The suffix test runs first, so the case-insensitive test only decides ids that
				// differ in case from a stored id.
				if (trackId.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}
				if (track != null)
				{
					break;
				}
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String index, String trackId)
	{
		synchronized (streamLock)
		{
			trackIdMap.put(index, trackId);
		}
	}

	public String getTrackId(String index)
	{
		String trackId = null;
		synchronized (streamLock)
		{
			trackId = trackIdMap.get(index);
		}
		return trackId;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while tracks change.
	 */
	public List<String> getTrackNames()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (streamLock)
		{
			keys.addAll(tracks.keySet());
		}
		return keys;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}
	

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}

	
	
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	public void addStreamInfo(String type, String value)
	{
		synchronized (streamLock)
		{
			streamInfoMap.put(type, value);
		}
	}
	
	public String getStreamInfo(String type)
	{
		String value = null;
		synchronized (streamLock)
		{
			value = streamInfoMap.get(type);
		}
		return value;
	}
	
	public void addStreamAttribute(String type, String value)
	{
		synchronized (streamLock)
		{
			streamAttributesMap.put(type, value);
		}
	}
	
	/**
	 * Reads the session under streamLock but asks it for the vhost outside the lock; returns null
	 * while no session is set.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
			vhost = session.getVHost();

		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Reads the field without streamLock, so the answer can be stale during createStream or
	 * shutdown.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Decides whether a live publish source is ready for a media caster stream. Without a media
	 * caster type the answer is true; without an application instance it is false; a non-live
	 * source counts as ready.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ready = false;
		
		// Streams that are not pulled through a media caster are ready at once.
		if (getMediaCasterType() == null)
			return true;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return false;
		
		
		boolean isLive = isLive();
		if (!isLive)
			return true;
		
		IMediaStream stream = null;
		IMediaReader mediaReader = null;
		if (isLive)
		{
			// A live source must already exist in the application's stream map under this stream's
			// name; otherwise the answer is false.
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
				return ready;
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
				return ready;
		}
		
		// After publishReadyTimeout has elapsed the stream is ready regardless of packets; with
		// the default of 10000 and an elapsed time of 12000 in the same unit, ready becomes true.
		if (publishReadyTimeout > 0 && stream.getElapsedTime().getTime() > publishReadyTimeout)
		{
			ready = true;
		}
		else
		{
			// The stream must report itself ready for the required types, and the newest audio and
			// video frames found in its play packets must exist for each required type. For
			// example, with requireAudioReady false and a video frame present, ready is true.
			if (stream.isPublishStreamReady(requireAudioReady, requireVideoReady))
			{
				AMFPacket[] lastPacketsByType = getLastPacketsByType(stream);
				AMFPacket lastAudioPacket = lastPacketsByType[0];
				AMFPacket lastVideoPacket = lastPacketsByType[1];
				
				ready = (!requireAudioReady || lastAudioPacket != null) && (!requireVideoReady || lastVideoPacket != null);
			}
		}
		
		return ready;
	}
	
	/**
	 * Runs at most once. It finds the media caster definition for this stream's type, reads the
	 * readiness flags from it, and acquires one media caster stream item per name while holding
	 * the media caster map's write lock. The acquired items are kept for unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
			repeaterLocked = true;

			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				
				// A boolean property of the media caster definition, default false; when true,
				// each name is mapped before it is acquired.
				boolean mapMediaCasterStreamNames = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(Base64.getChars("", 34 - 39), false);
				
				// An unknown media caster type is only logged, so no items are acquired and the
				// readiness flags keep their values.
				if (mediaCasterItem == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.getChars("", 17 * 19)+mediaCasterType);
				else
				{
					// The definition's value is read first and the application instance's media
					// caster property second, so the application setting wins; each lookup falls
					// back to the value already held.
					this.requireAudioReady = mediaCasterItem.getProperties().getPropertyBoolean(FileChunk.replace(83 + 59, ""), this.requireAudioReady);
					this.requireAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.replace(41 * 25, ""), this.requireAudioReady);
					this.requireVideoReady = mediaCasterItem.getProperties().getPropertyBoolean(Base64.getChars("", 45 * 21), this.requireVideoReady);
					this.requireVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.getChars("", 59 - -64), this.requireVideoReady);
					
					// The write lock is held for the whole acquisition loop and released in
					// finally; an exception stops the loop and is logged, keeping the items
					// acquired so far.
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					lock.writeLock().lock();
					try
					{
						for(String streamName : streamNames)
						{
							if (mapMediaCasterStreamNames)
							{
								// The mapped name also replaces this stream's name, so with
								// several names the last mapped one remains.
								streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
								setStreamName(streamName);
							}
							
							// A null result from acquire is skipped, so only real items are later
							// released.
							MediaCasterStreamItem streamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
							if (streamItem != null)
							{
								mediaCasterStreamItems.add(streamItem);
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 110 + 91)+e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}
					
					// Names are logged after the lock is released, one line per requested name,
					// whether or not it was acquired.
					for(String streamName : streamNames)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.replace(122 + 59, "")+streamName);
				}
			}
		}
	}
	
	/**
	 * Releases each acquired media caster stream item under the map's write lock and then logs the
	 * released ids. It does nothing unless lockRepeaterStreams ran, items were acquired, and an
	 * application instance can be resolved.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (!repeaterLocked)
				return;
			
			if (mediaCasterStreamItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;

			// Ids are collected inside the lock and logged after it is released, keeping logging
			// out of the locked section.
			List<String> removedRepeaterStreamNames = new ArrayList<String>();
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mcsi : mediaCasterStreamItems)
				{
					if(mcsi == null)
						continue;
					
					// Null entries are skipped; a failing release ends the loop through the catch,
					// and the lock is still freed in finally.
					mcsi.release();
					removedRepeaterStreamNames.add(mcsi.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(16 - 25, "") +e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			for(String name:removedRepeaterStreamNames)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.replace(15 * 9, "") +name);
		}
	}
	
	/**
	 * Resolves the media caster type for this stream. The stream's own type is used, or the
	 * application's default type when none is set; the vhost's stream type definition supplies a
	 * property that the application's stream properties may then override. Returns null without an
	 * application instance or a matching definition.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				mediaCasterType = streamDef.getProperties().getPropertyStr(Base64.getChars("", 174 / 48), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.replace(36 + 78, ""), mediaCasterType);
			}
		}
		return mediaCasterType;
	}
	
	/**
	 * Asks the factory for a reader matching the extension, initializes it with the application's
	 * storage path and the stream name, and opens it when asked. An exception is logged and the
	 * reader created so far is still returned, so a reader whose open failed can come back
	 * non-null.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openMediaReader)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamFolderPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamFolderPath, streamName);
				
				if (openMediaReader)
					mediaReader.open(streamFolderPath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 502 / 144)+e.toString());
		}
		return mediaReader;
	}
	
	/**
	 * Creates the server-side stream once: while stream is already set, nothing happens and the
	 * method returns false. Returns true only when a stream was created by this call; any
	 * exception is logged and yields false.
	 */
	public boolean createStream(RTPRequestStatus reqStatus)
	{
		boolean status = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// AV sync method and RTCP wait time are taken from the application
						// instance each time a stream is created, replacing the field defaults.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						int index = streams.getNextStreamIndex();
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// The mode must already be publish for the configured stream type to be
						// used; with the mode still unknown or play, a fixed play stream type is
						// used instead.
						if (!isModePublish())
							streamType = FileChunk.replace(58 - -31, "");
						
						// A clientless stream at the next free index in the application's stream
						// map; a null result leaves status false.
						stream = streams.getStreamClientless(index, streamType);
						if (stream != null)
						{
							stream.setRTPStream(this);
							
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
							{
								// The RTP player inside the stream's player synchronizes on this
								// stream's lock from now on.
								rtpPlayer.setLock(streamLock);
							}

							appInstance.getModFunctions();
							
							WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(33 - -19, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(18 - 34, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(51 * 35, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.replace(61 * 35, ""), "", 200, FileChunk.replace(4 + 93, "") + streamType + Base64.getChars("", 64 + 31)+index);
							
							// Only non-live sources get a media reader, and only when
							// createMediaReader is enabled; the reader is opened at once using the
							// current stream name and extension.
							boolean openMediaReader = (createMediaReader && !isLive());
							if (openMediaReader)
								mediaReader = createMediaReader(appInstance, stream, getStreamName(),getStreamExt(), true);
							
							status = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 893 / 176)+e.toString());
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Tears the stream down in a fixed order: repeater items, tracks, media reader, stream logging
	 * and notifications, stream map entry, UDP transport, then the fields. Each step has its own
	 * try so that a failing step does not skip the rest.
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		// Runs before streamLock is taken; it synchronizes on repeaterStreamNames and the media
		// caster map lock.
		unlockRepeaterStreams();

		try
		{
			synchronized(streamLock)
			{
				// Tracks are shut down from a copy, and the map is cleared only at the end.
				List<RTPTrack> removeTracks = new ArrayList<RTPTrack>();
				removeTracks.addAll(tracks.values());
	
				IMediaReader mediaReader = this.mediaReader;

				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				
				IApplicationInstance appInstance = getAppInstance();
				
				// Combines reader, stream, transport and application instance into one context
				// string for every error message below.
				String logContext = Base64.getChars("", 66 + 17)+mediaReader+Base64.getChars("", 29 * 57)+stream+FileChunk.replace(451 / 87, "")+udpTransport+FileChunk.replace(310 / 48, "")+appInstance+"";
				
				for(RTPTrack track : removeTracks)
				{
					try
					{
						track.shutdown(reqStatus);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 57 - 48)+logContext+Base64.getChars("", -33 - 49)+e.toString());
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(-60 - 46, "")+logContext+FileChunk.replace(53 * 37, "")+e.toString());
					}
				}
					
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 61 * 41), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 700 / 164), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(41 - 12, ""), appInstance.getName());
						}
						
						// A play stream and a publish stream log different stop events, both with
						// status 200 and the stream name.
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(-36 - 9, ""), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 504 / 74), "", 200, stream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(32 - 54, "")+logContext+Base64.getChars("", -63 - -14)+e.toString());
					}
	
					try
					{
						stream.close();
						
						// A publish stream is closed, then publish and stopPublishing run in that
						// order, and finally unpublish is notified. A play stream is removed from
						// the application's play streams by name.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream); 
						}
						if (stream.isPlay())
						{
							// The flag is cleared before notifying, so a later shutdown does not
							// report the same stop again; startPlayback sets it to true.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					}
					catch(Exception e)
					{
						// The wrapped cause, when present, supplies the stack frame logged with
						// the error.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						
						// first stack frame of the cause: class, method, file and line
						String filename = Base64.getChars("", -28 - 12);
						StackTraceElement[] stackTrace = cause.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
							filename = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
												
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 1260 / 238)+logContext+""+filename+FileChunk.replace(39 * 39, "")+e.toString());
					}
	
					// Removal from the stream map uses the stream's source id and needs a resolved
					// application instance.
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(-3 - 41, "")+logContext+Base64.getChars("", 112 + 45)+e.toString());
					}
				}
	
				// Unbinding happens after the stream is closed, so no UDP traffic is unbound while
				// the stream still writes.
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(77 + 126, "")+logContext+Base64.getChars("", 31 - -50)+e.toString());
				}
	
				// Clearing these fields makes streamExists false and lets a later createStream
				// build a new stream.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				
				tracks.clear();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(64 + 23, "") +e.toString());
		}
	}
	
	/**
	 * Copies RTP and RTSP settings from the application instance into this stream once. Each value
	 * starts from the application instance's accessor or the field default and is then overridden
	 * by the RTP properties when the key is present.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		// The first check skips the lock once initialization is done; the second check inside
		// streamLock stops two callers from both copying.
		if (appInstance != null && !propertiesInitialized)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!propertiesInitialized)
					{
						WMSProperties props = appInstance.getRTPProperties();
						
						// Addresses and address types come from the application instance first;
						// the setters below may replace them from the RTP properties.
						this.setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						this.setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						this.setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						this.setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						this.setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						// Each lookup passes the current value as the default, so a key missing
						// from the RTP properties keeps the application instance's value.
						this.setRTSPBindIpAddress(props.getPropertyStr(FileChunk.replace(943 / 234, ""), this.getRTSPBindIpAddress()));
						this.setRTSPConnectionIpAddress(props.getPropertyStr(Base64.getChars("", 548 / 126), this.getRTSPConnectionIpAddress()));
						this.setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.replace(45 + 93, ""), this.getRTSPConnectionAddressType()));
						this.setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.replace(49 - -3, ""), this.getRTSPOriginIpAddress()));
						this.setRTSPOriginAddressType(props.getPropertyStr(Base64.getChars("", 58 - 5), this.getRTSPOriginAddressType()));
						
						// Timeouts, MPEG-TS and interleave flags, UDP delivery pacing, SDP session
						// text, SDES events, reader creation and sender-report resync all come
						// from the same RTP property set.
						this.publishReadyTimeout = props.getPropertyInt(FileChunk.replace(655 / 163, ""), this.publishReadyTimeout);
						this.metadataProviderClassName = props.getPropertyStr(FileChunk.replace(24 - 43, ""), this.metadataProviderClassName);
						this.forceMPEGTSOut = props.getPropertyBoolean(Base64.getChars("", 45 * 43), this.forceMPEGTSOut);
						this.forceRTSPInterleaved = props.getPropertyBoolean(Base64.getChars("", 1273 / 188), this.forceRTSPInterleaved);
						this.udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.replace(22 - 1, ""), this.udpManagedDeliveryDelay);
						this.udpManagedDeliveryCount = props.getPropertyInt(Base64.getChars("", -13 - 43), this.udpManagedDeliveryCount);
						this.rtspSessionName = props.getPropertyStr(Base64.getChars("", 26 + 112), this.rtspSessionName);
						this.rtspSessionDescription = props.getPropertyStr(FileChunk.replace(415 / 70, ""), this.rtspSessionDescription);
						this.sendSDESEvents = props.getPropertyBoolean(Base64.getChars("", 51 * 3), this.sendSDESEvents);
						this.createMediaReader = props.getPropertyBoolean(FileChunk.replace(37 * 11, ""), this.createMediaReader);
						this.rtspAlwaysUseSDPPorts = props.getPropertyBoolean(FileChunk.replace(-6 - 5, ""), this.rtspAlwaysUseSDPPorts);
						this.rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.replace(34 + 40, ""), this.rtpIgnoreProfileLevelId);
						this.resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.replace(9 * 31, ""), this.resyncAudioVideoOnSR);
						this.blockUDPOut = props.getPropertyBoolean(Base64.getChars("", 462 / 99), this.blockUDPOut);
						
						// These two come straight from the application instance, not from the RTP
						// properties.
						this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						// Uses the same type fallback as getMediaCasterType and createStream: the
						// stream's own type or the application default.
						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);

						if (streamItem != null)
						{
							WMSProperties streamItemProps = streamItem.getProperties();
							// live changes only when the stream type definition contains the key,
							// so an absent key leaves the previous value.
							if (streamItemProps.containsKey(FileChunk.replace(345 / 51, "")))
								this.live = streamItemProps.getPropertyBoolean(FileChunk.replace(7 - 31, ""), this.live);
						}

						propertiesInitialized = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 985 / 159)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Finds the application instance by the vhost, application name and instance name while
	 * holding the vhost's application write lock. A missing application is logged and returns
	 * null; any resolved instance triggers initProperties, which does its work only on the first
	 * call.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IApplication application = null;
		IVHost vhost = getVHost();
		// All three are needed, so before setSession and both name setters this returns null.
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars("", 17 * 3) + appName + FileChunk.replace(698 / 114, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.replace(-39 - -34, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		
		// Called after the vhost lock is released, so initProperties runs under streamLock alone.
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = paused;
		}
		return ret;
	}
	
	/**
	 * Returns the reader's duration in seconds, for example 95500 ms gives 95.5, or -1 when there
	 * is no reader or its duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long durationMS = mediaReader.getDuration();
				if (durationMS > 0)
					duration = durationMS / 1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = resetPlayStream;
		}
		return ret;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Reaches the internal RTPPlayer of the stream's player; stream must be non-null. Returns null
	 * when there is no player or the player is not a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null)
		{
			if (player instanceof MediaStreamRTPPlay)
			{
				MediaStreamRTPPlay rtpPlay = (MediaStreamRTPPlay)player;
				rtpPlayer = rtpPlay.getInternalPlayer();
			}
		}
		return rtpPlayer;
	}

	/**
	 * Shared body of play and record. It fixes the mode, works out the play range, repositions a
	 * VOD reader for explicit ranges, builds the RTP-Info text, opens the stream as publisher or
	 * player on the first call, and sends the matching notifications. Errors are logged, and the
	 * result still carries the range set so far.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus rrs, int mode, double start, double end)
	{
		// The result starts with the requested range and is changed below when the session range
		// or a peeked base timecode applies.
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(start);
		result.setRangeStop(end);
		
		// Without a stream from createStream, nothing starts and the requested range is returned
		// as is.
		if (stream == null)
		{
			return result;
		}
		
		try
		{
			String rtpInfo = null;
			RTPInfo rtpInfoObj = null;

			synchronized(streamLock)
			{
				// Only the first call sets the mode, so a stream that first played stays in play
				// mode even if record is called later.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// A new play means no range start was given, as play(reqStatus) passes -1, on a
				// non-live source. A VOD play with start 12.0 is instead a repositioning request.
				boolean isNewPlay = start < 0.0 && !isLive();
				
				paused = false;
				
				// A repeat play on a started stream with a range, or on a live stream, asks the
				// player to reset.
				if (streamStarted && !isNewPlay)
				{
					resetPlayStream = true;
				}
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();

				RTPSession session = getSession();
				// Without a start, the range reported back comes from the session; with one, the
				// session remembers the requested range.
				if (start < 0.0)
				{
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(start);
					session.setRTSPPlayRangeStop(end);
				}
				
				boolean modeRecord = false;
				boolean modeAppend = stream.isAppend();
				String streamNameAlt = null;
				
				// Repositioning and RTP-Info apply only to play mode without an RTP destination.
				if (this.mode == RTPStream.MODE_PLAY && rtpDestination == null)
				{
					// Reached on VOD when a start was given; vodPlayLen and vodStartTimeTC are
					// reset before the reader is moved.
					if (!isLive() && !isNewPlay)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						IMediaReader mediaReader = this.getMediaReader();
						if (mediaReader != null)
						{
							if (start >= 0.0)
							{
								// Seconds become rounded milliseconds; for example 12.3456 gives
								// 12346.
								long timecodeStart = Math.round(start*1000.0);
								long timecodeEnd = Math.round(end*1000.0);
								// The play length is recorded only when the end lies within 2 ms
								// of the file's duration: a duration of 60000 and an end of 59.999
								// give 59999, a difference of 1, so vodPlayLen becomes 59999.
								if (timecodeEnd > 0 && Math.abs(mediaReader.getDuration()-timecodeEnd) <= 2)
									vodPlayLen = timecodeEnd;
								
								if (timecodeStart > 0)
								{
									// A start of 0 rewinds instead of seeking, and a null seek
									// result also rewinds and leaves the start timecode at 0.
									PlaylistSeekResult seekResult = mediaReader.seek(timecodeStart, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long vodStartTimeTemp = 0;
										switch(1)
										{
											case 1:
												// The video position is preferred when the seek
												// result holds a valid one, so playback resumes at a
												// video point; otherwise the overall result position
												// and timecode are used.
												if (seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false)
												{
													vodStartTimeTemp = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													vodStartTimeTemp = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											case 3:
												vodStartTimeTemp = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												vodStartTimeTemp = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
										vodStartTimeTC = vodStartTimeTemp;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						// Playback progress is measured from the position actually sought to, not
						// from the requested start.
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers start at 1 unless the RTP player supplies its next audio
					// and video sequence numbers.
					int rtpVideoSeq = 1;
					int rtpAudioSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						rtpVideoSeq = rtpPlayer.getNextVideoSequence();
						rtpAudioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					// For a new VOD play, packets are peeked in windows of 1000, 2000, up to 8000
					// ms, and the first audio (type 8) or video (type 9) packet's absolute
					// timecode becomes the base. If none is found in the eight tries, no RTP-Info
					// is produced.
					if (isNewPlay)
					{
						long baseTS = -1;
						
						List<AMFPacket> packets = null;
						int peekCountTotal = 8;
						for(int i=0;i<peekCountTotal;i++)
						{
							packets = rtpPlayer.peekVODPackets(this, 1000+1000*i);
							for(AMFPacket packet : packets)
							{
								int amfType = packet.getType();
								if (amfType == 8 || amfType == 9)
								{
									baseTS = packet.getAbsTimecode();
									break;
								}
							}
							if (baseTS >= 0)
								break;
						}
						
						if (baseTS >= 0)
						{
							// result start is reported in seconds
							result.setRangeStart((double) baseTS/1000.0);	

							rtpInfo = formatRTPInfo(baseTS, rtpVideoSeq, rtpAudioSeq);
							
							// Player throttling restarts from the base timecode, so pacing starts
							// from the first real media packet.
							rtpPlayer.resetVODThrottling(baseTS);
						}
					}
					else
					{
						// Explicit ranges and live streams take RTP-Info from the newest packets
						// found by getRTPInfo, along with the packet sequence numbers it read.
						rtpInfoObj = getRTPInfo(start, rtpVideoSeq, rtpAudioSeq);
						if (rtpInfoObj != null)
							rtpInfo = rtpInfoObj.rtpInfo;
					}
	
					result.setRTPInfo(rtpInfo);
				}
				
				// Opening and notifications synchronize on the stream object as well as
				// streamLock.
				synchronized(stream)
				{
					if (!streamStarted)
					{
						// The first publish call opens the stream without recording, keeps its
						// append flag, applies name, extension and query, tells the stream map,
						// then starts publishing.
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(modeRecord);
							stream.setAppend(modeAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);
							
							stream.startPublishing();
						}
						else
						{
							// The first play call opens the stream as a player from position 0
							// with length -1, then resets, interrupts and restarts the player so
							// it begins from the new name.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName,streamNameAlt,streamExt,streamQueryStr,0.0,-1.0,1);
							
							stream.setIsPlaying(true);
							
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(583 / 97, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(96 + 5, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 981 / 185), appInstance.getName());

					if (isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(70 + 45, ""), "", 200, streamName);
						if (modeRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 899 / 174), "", 200, streamName);
						this.getSession().clearLoggingValues();
						
						stream.notifyActionPublish(streamName, modeRecord, modeAppend);
					}
					else
					{
						// A seek is a repeat call on a started VOD stream; a new play, a seek and
						// other plays each log a different event.
						boolean isSeek = streamStarted && !isLive();
						this.getSession().updateLoggingValues();
						if (isNewPlay)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(-48 - -62, ""), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 49 - 31), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(19 * 27, ""), "", 200, streamName);
						this.getSession().clearLoggingValues();
						
						// Marks that shutdown must report a play stop for this stream.
						stream.setSendPlayStopLogEvent(true);
						
						if (session != null)
						{
							// The RTP session is registered with the application instance only on
							// the first start.
							if (!streamStarted)
								appInstance.registerPlayRTPSession(session);
						}
						
						// Seeks notify with the position the reader actually moved to; other plays
						// notify a play from 0 with length -1.
						if (isSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}

				IMediaStream stream = this.getStream();
				// Target sequence numbers are passed only when getRTPInfo ran and found packets,
				// and only to a MediaStreamRTPPlay.
				if (rtpInfoObj != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && (player instanceof MediaStreamRTPPlay))
					{
						MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay)player;
						if (rtpInfoObj.audioSeq >= 0)
						{
							rtpPlayer.setRTPTargetAudioPacketSeq(rtpInfoObj.audioSeq);
						}
						if (rtpInfoObj.videoSeq >= 0)
						{
							rtpPlayer.setRTPTargetVideoPacketSeq(rtpInfoObj.videoSeq);
						}
					}
				}
				
				// On the first start, a stream with zero or one track switches to system-clock
				// sync, overriding the method set in createStream.
				if (tracks.size() <= 1 && !streamStarted)
				{
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}

				// Set last, so every step above still treats this call as the first start.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 4 + 78)+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public RTPStreamPlayResult record(RTPRequestStatus reqStatus)
	{
		// Start and end of -1 make startPlayback take the range from the session.
		return record(reqStatus,-1,-1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus reqStatus, double start, double end)
	{
		return startPlayback(reqStatus, RTPStream.MODE_PUBLISH, start, end);
	}

	public RTPStreamPlayResult play(RTPRequestStatus reqStatus)
	{
		// Start and end of -1 make a VOD play a new play, with its start found by peeking packets.
		return play(reqStatus,-1,-1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus reqStatus, double start, double end)
	{
		return startPlayback(reqStatus, RTPStream.MODE_PLAY, start, end);
	}

	/**
	 * Attach and detach pass the session to every track while streamLock is held.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(rtmpSessionInfo);
			}
		}		
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(rtmpSessionInfo);
			}
		}		
	}

	/**
	 * Marks the stream paused, logs a pause event, then pauses each track until one leaves the
	 * request status not good; the remaining tracks are left as they were.
	 */
	public void pause(RTPRequestStatus reqStatus)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = this.getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 61 * 9), "", 200, streamName);

				for(RTPTrack track : tracks.values())
				{
					track.pause(reqStatus);
					if (!reqStatus.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(7 * 31, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track in turn and stops at the first bad status; unlike pause, this does not
	 * take streamLock.
	 */
	public void announce(RTPRequestStatus reqStatus)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(reqStatus);
			if (!reqStatus.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds a serialized AMF data list of a name item and a mixed array describing every track,
	 * codec names, sizes, rates, bitrates, stream info and attributes. Returns null when
	 * serialization or any step throws.
	 */
	public byte[] getMetadataPacket()
	{
		AMFDataList metadataList = null;
		byte[] metadataPkt = null;
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();
	
			IMediaStream stream = getStream();
			// 10 and 7 are the FLV codec ids for AAC and H.264; they are used when there is no
			// stream to report the published codec ids.
			int audioCodecId = 10;
			int videoCodecId = 7;
	
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
	
			AMFDataArray trackList = new AMFDataArray();
			Iterator<RTPTrack> it = null;
			// Internal tracks, when present, replace the regular tracks as the source of the
			// description; neither map is locked here.
			if (internalTracks.size() > 0)
				it = internalTracks.values().iterator();
			else
				it = tracks.values().iterator();
			while(it.hasNext())
			{
				RTPTrack track = it.next();
	
				AMFDataObj trackObj = new AMFDataObj();
				
				trackObj.put(Base64.getChars("", 124 + 41), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.getChars("", 22 + 53), new AMFDataItem(FileChunk.replace(1310 / 212, "")));
	
				AMFDataArray sampleList = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
	
				sampleObj.put(FileChunk.replace(663 / 130, ""), new AMFDataItem(track.getSampleType()));
				sampleList.add(sampleObj);
				trackObj.put(Base64.getChars("", 589 / 137), sampleList);
	
				int trackBitrate = track.getBitrate();

				// The codec config bytes are written as a hex string for audio and are parsed for
				// both audio and video below.
				byte[] codecConfigBytes = track.getCodecConfig();
				if (track.isAudio())
				{
					trackObj.put(Base64.getChars("", 51 * 39), "");
	
					int audioChannels = track.getChannelCount();
					int audioSampleRate = track.getTimescale();
					// Channel count and sample rate default to the track's values, and the sample
					// rate starts from the timescale. An AAC config that decodes replaces both, so
					// a 44100 Hz stereo config yields 2 and 44100.
					if (codecConfigBytes != null)
					{
						trackObj.put(Base64.getChars("", 7 * 37), BufferUtils.encodeHexString(codecConfigBytes));
	
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
							if (aacFrame != null)
							{
								trackObj.put(Base64.getChars("", 56 + 81), aacFrame.toString());
								audioChannels = aacFrame.getChannels();
								audioSampleRate = aacFrame.getSampleRate();
							}
						}
					}
					
					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					metadata.put(Base64.getChars("", 63 + 84), new AMFDataItem(audioChannels));
					metadata.put(Base64.getChars("", 25 * 39), new AMFDataItem(audioSampleRate));
					metadata.put(Base64.getChars("", 405 / 94), new AMFDataItem(audioCodecName));
	
					// Bitrate is reported divided by 1024, so 131072 becomes 128; zero or negative
					// bitrates are omitted.
					if (trackBitrate > 0)
						metadata.put(Base64.getChars("", 989 / 217), new AMFDataItem(trackBitrate/1024));
				}
	
				boolean isVideoTrack = track.isVideo();
				if (isVideoTrack)
				{
					trackObj.put(Base64.getChars("", 291 / 69), "");
					
					// The codec size starts from the track's display size; frame and display sizes
					// are taken separately.
					int codecWidth = track.getDisplayWidth();
					int codecHeight = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					double videoFrameRate = 0.0;
					
					if (codecConfigBytes != null)
					{
						// AVCC parsing runs for any video codec id; profile level id and parameter
						// sets are added only when it succeeds.
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
						if (h264ConfigParts != null)
						{
							String profileLevelId = h264ConfigParts.getProfileLevelIdStr();
							String spropParamsStr = h264ConfigParts.getSpropParameterSetsStr();
		
							trackObj.put(Base64.getChars("", 55 * 27), profileLevelId);
							trackObj.put(Base64.getChars("", 17 * 9), spropParamsStr);
						}
						
						ICodecConfigInfoVideo codecConfigVideoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfigBytes);
						if (codecConfigVideoInfo != null)
						{
							trackObj.put(FileChunk.replace(9 * 19, ""), codecConfigVideoInfo.toString());
							// Parsed config sizes replace the track's only when the track had
							// neither width nor height; the frame rate always comes from the
							// parsed config.
							if (codecWidth <= 0 && codecHeight <= 0)
							{
								codecWidth = codecConfigVideoInfo.getDisplayWidth();
								codecHeight = codecConfigVideoInfo.getDisplayHeight();
								frameWidth = codecConfigVideoInfo.getFrameWidth();
								frameHeight = codecConfigVideoInfo.getFrameHeight();
								displayWidth = codecConfigVideoInfo.getDisplayWidth();
								displayHeight = codecConfigVideoInfo.getDisplayHeight();
							}
							videoFrameRate = codecConfigVideoInfo.getFrameRate();
						}
					}
	
					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metadata.put(Base64.getChars("", 5 * 11), new AMFDataItem(videoCodecName));
	
					// Width and height entries are written only when both are positive.
					if (codecWidth > 0 && codecHeight > 0)
					{
						metadata.put(FileChunk.replace(520 / 95, ""), new AMFDataItem(codecWidth));
						metadata.put(Base64.getChars("", 23 + 11), new AMFDataItem(codecHeight));
						metadata.put(FileChunk.replace(45 * 3, ""), new AMFDataItem(frameWidth));
						metadata.put(Base64.getChars("", -13 - 40), new AMFDataItem(frameHeight));
						metadata.put(FileChunk.replace(-29 - -60, ""), new AMFDataItem(displayWidth));
						metadata.put(Base64.getChars("", 57 * 33), new AMFDataItem(displayHeight));
					}
	
					if (videoFrameRate > 0.0)
						metadata.put(FileChunk.replace(45 + 125, ""), new AMFDataItem(videoFrameRate));
	
					if (trackBitrate > 0)
						metadata.put(Base64.getChars("", 25 - -45), new AMFDataItem(trackBitrate/1024));
				}
	
				trackList.add(trackObj);
			}
	
			metadata.put(FileChunk.replace(79 + 65, ""), trackList);
	
			AMFDataObj streamInfoObj = new AMFDataObj();
			// Null values are skipped; the attributes are nested inside the stream info object.
			Iterator<String> siIt = streamInfoMap.keySet().iterator();
			while(siIt.hasNext())
			{
				String id = siIt.next();
				String value = streamInfoMap.get(id);
				if (value == null)
					continue;
				
				streamInfoObj.put(id, new AMFDataItem(value));
			}
			
			AMFDataObj streamAttrsObj = new AMFDataObj();
			Iterator<String> saIt = streamAttributesMap.keySet().iterator();
			while(saIt.hasNext())
			{
				String id = saIt.next();
				String value = streamAttributesMap.get(id);
				if (value == null)
					continue;
				
				streamAttrsObj.put(id, new AMFDataItem(value));
			}
			
			streamInfoObj.put(Base64.getChars("", -53 - 23), streamAttrsObj);
			
			metadata.put(Base64.getChars("", 1008 / 221), streamInfoObj);
			metadataList = new AMFDataList();
	
			// The list holds the name item first and then the mixed array, and the pair is
			// serialized together.
			metadataList.add(new AMFDataItem(FileChunk.replace(53 + 65, "")));
			metadataList.add(metadata);
	
			metadataPkt = metadataList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 126 - 33)+e.toString());
			e.printStackTrace();
		}
		return metadataPkt;
	}
	
	/**
	 * Loads and instantiates the configured provider class by reflection on every call. Returns
	 * null when no application instance or class name is set, or when loading fails, which is only
	 * logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && metadataProviderClassName != null)
		{
			try
			{
				
				Class<?> cl = Class.forName(metadataProviderClassName);
				if (cl != null)
				{
					provider = (IRTPMetadataProvider)cl.newInstance();
					if (provider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars("", 49 * 3) + metadataProviderClassName);
						
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.replace(51 + 97, "") + metadataProviderClassName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.replace(49 * 63, "") + e.toString());
			}
		}
		return provider;
	}
	
	/**
	 * Sends a provider's metadata packet when a provider class is configured, otherwise the one
	 * built by getMetadataPacket. It is written as an AMF data message of type 18 at the given
	 * timecode; the caller holds streamLock and stream must be set.
	 */
	private final void sendMetadataPacket(long timecode)
	{
		try
		{
			IRTPMetadataProvider provider = createMetadataProvider();
			byte[] metadataPkt = null;
			// A null packet from either source writes nothing.
			if (provider != null)
				metadataPkt = provider.getMetadataPacket(this);
			else
				metadataPkt = getMetadataPacket();
			
			if (metadataPkt != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(metadataPkt.length);
	
				stream.startDataPacket();
				stream.addDataData(metadataPkt, 0, metadataPkt.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(-35 - -55, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id passes through. With an audio and a video track,
	 * two metadata packets go out, one per track, unless resetSentMetadataFlag clears the set
	 * between them.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			// The id is recorded only after sending returns, so a metadata send that throws and is
			// logged still counts as sent.
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadataPacket(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Lets every track derive its codec config from its own track info; the map is iterated
	 * without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		Iterator<RTPTrack> it = tracks.values().iterator();
		while(it.hasNext())
		{
			RTPTrack track = it.next();
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the UDP transport on first use and caches it, so the multicast argument matters only
	 * on the first call. The order of choices is a class named in the stream properties, then the
	 * server's port sharing manager, then the built-in multicast or unicast transport.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String transportClassName = null;
			IMediaStream stream = getStream();
			if (stream != null)
			{
				// Multicast and unicast look up different property keys; without a stream, no
				// class name is read.
				transportClassName = stream.getProperties().getPropertyStr(multicast?FileChunk.replace(27 * 11, ""):FileChunk.replace(9 - 43, ""), transportClassName);
			}
			
			if (transportClassName != null)
			{
				try
				{
					Class<?> cl = Class.forName(transportClassName);
					if (cl != null)
						udpTransport = (IUDPTransport)cl.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.replace(51 * 3, "") + transportClassName + Base64.getChars("", 61 * 7) + e.toString());
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars("", 65 - 29) + transportClassName);
				
			}
		
			// The port sharing manager is asked only when no configured class produced a
			// transport.
			if (udpTransport == null)
			{
				UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (portSharingManager != null)
				{
					udpTransport = portSharingManager.getTransport(multicast);
				}
			}
			
			// The final fallback guarantees a non-null transport.
			if (udpTransport == null)
			{
				if (multicast)
				{
					udpTransport = new RTPMulticastTransport();
				}
				else
				{
					udpTransport = new RTPUDPTransportMina();
				}
			}
			
			// The logging context is set only when an application instance resolves; otherwise the
			// transport keeps its own.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True when AV sync ignores RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	/**
	 * Both getters return copies taken under streamLock.
	 */
	public Map<String,String> getStreamInfo()
	{
		Map<String,String> props = new HashMap<String,String>();
		synchronized(streamLock)
		{
			props.putAll(streamInfoMap);
		}
		return props;
	}
	
	public Map<String,String> getStreamAttributes()
	{
		Map<String,String> props = new HashMap<String,String>();
		synchronized(streamLock)
		{
			props.putAll(streamAttributesMap);
		}
		return props;
	}
	
	/**
	 * Maps a name to an AV sync id by case-insensitive prefix; unmatched names give
	 * AVSYNCMETHODS_UNKNOWN, and a null name throws.
	 */
	public static int avSyncNameToId(String avSyncMethodName)
	{
		int avSyncMethod = AVSYNCMETHODS_UNKNOWN;
		// The prefixes are tried in order, so a name that matches several prefixes takes the
		// first.
		if (avSyncMethodName.toLowerCase().startsWith(Base64.getChars("", 111 - 22)))
			avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncMethodName.toLowerCase().startsWith(FileChunk.replace(10 - 53, "")))
			avSyncMethod = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncMethodName.toLowerCase().startsWith(Base64.getChars("", -64 - -13)))
			avSyncMethod = AVSYNCMETHODS_RTPTIMECODE;
		return avSyncMethod;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}
	
	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == RTPStream.MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == RTPStream.MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == RTPStream.MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called repeatedly on an RTSP session. It closes the session when the timeout has passed, and
	 * otherwise lets the player of a playing, non-publish stream write its next output. Errors are
	 * logged with the last reached step.
	 */
	public void idle(IoSession session, RtmpResponseMessage responseMessage)
	{
		String logContext = Base64.getChars("", 546 / 93); 
		// Each step number records how far the method got, so the warning on an exception shows
		// where it failed.
		int step = 0;
		try
		{
			synchronized(streamLock)
			{
				// Timeout checks need a network session; without one, only the play step runs.
				if (session != null)
				{
					step = 1;
					int rtspSessionTimeout = getRTSPSessionTimeout();
					if (rtspSessionTimeout > 0)
					{
						long curTime = System.currentTimeMillis();
						// True only when no touch was seen for longer than the timeout, measured
						// between isTimeout calls.
						boolean timedOut = isTimeout(curTime, rtspSessionTimeout);
						step = 2;
						if (timedOut)
						{
							RTPSession rtspSession = getSession();
							if (rtspSession != null)
								logContext = rtspSession.getSessionId() + "";
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								logContext += appInstance.getContextStr() + "";
							IMediaStream stream = getStream();
							if (stream != null)
								logContext += stream.getName();
							
							
							step = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 419 / 129)+logContext+FileChunk.replace(52 - -5, "")+rtspSessionTimeout);
							try
							{
								// Closing the network session comes first; a failure is logged and
								// cleanup goes on with the tunneling sessions.
								session.close();
							}
							catch(Exception e2)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.replace(-7 - 21, "")+logContext+Base64.getChars("", 88 + 72)+e2.toString());
							}
							
							step = 4;
							// For RTSP tunneled over HTTP, the matching tunneling session's POST
							// connections are also closed.
							if (rtspSession != null)
							{
								String rtspTunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtspSession.getVHost();
								if (rtspTunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", 74 - 18)+logContext+Base64.getChars("", -30 - -47)+e.toString());
										}
									}
								}
							}
							step = 5;
							
							// a timed out session is not played any further
							return;
						}
					}
				}
					
				step = 6;
				// Publish streams receive data and are not driven from here.
				if (!isModePublish())
				{
					step = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						step = 8;
						if (stream.isPlaying())
						{
							step = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								step = 10;
								// With an RTP destination, output is not driven here; otherwise
								// the player writes to the response's output stream, or to null
								// when no response message is given.
								if (rtpDestination == null)
								{
									long[] timecodes = new long[8];
									player.play(((responseMessage != null) ? responseMessage.getOutputStream() : null), null, null, null, timecodes); 
									step = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.replace(8 - 47, "")+logContext+""+step+FileChunk.replace(1553 / 252, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the live stream's play packets from newest to oldest and returns the newest audio
	 * frame, the newest video frame, and the codec config packets the stream holds for those
	 * frames' timecodes, in that array order. Slots stay null when nothing matches.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4];
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioConfigPacket = null;
		AMFPacket lastVideoConfigPacket = null;
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		List<AMFPacket> packetList = stream.getPlayPackets();
		if (packetList != null && packetList.size() > 0)
		{
			AMFPacket packet = null;
			// Walking backwards makes the first match the newest packet of each type.
			for(int i=packetList.size()-1;i>=0;i--)
			{
				packet = packetList.get(i);
				
				int amfPacketType = packet.getType();
				
				// Type 8 is audio and type 9 is video. Packets shorter than 2 bytes are ignored,
				// as the second byte is needed.
				if (amfPacketType == 8)
				{
					if (lastAudioPacket == null)
					{
						int dataSize = packet.getSize();
						if (dataSize >= 2)
						{
							int headerByte = packet.getSecondByte();
							// For AAC (10) only packets whose second byte is 1, the raw frames,
							// count, which skips sequence headers; other audio codecs accept any
							// packet of at least 2 bytes.
							if (audioCodecId == 10 ? headerByte == 1 : true)
							{
								lastAudioPacket = packet;
								// The config packet is looked up for the frame's timecode, so the
								// config belongs to that frame.
								lastAudioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				}
				else if (amfPacketType == 9)
				{
					if (lastVideoPacket == null)
					{
						int dataSize = packet.getSize();
						if (dataSize >= 2)
						{
							int headerByte = packet.getSecondByte();
							if (videoCodecId == 7 ? headerByte == 1 : true)
							{	
								lastVideoPacket = packet;
								lastVideoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				}
				
				// The scan stops once both frames are found.
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		packets[0] = lastAudioPacket;
		packets[1] = lastVideoPacket;
		packets[2] = lastAudioConfigPacket;
		packets[3] = lastVideoConfigPacket;
		return packets;
	}

	/**
	 * Finds the first audio and video frames of a file from a start time by reading in growing
	 * windows, and picks up config packets seen before those frames. The reader's position is
	 * saved first and restored at the end, so the scan does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
	{
		AMFPacket[] packets = new AMFPacket[4];
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioConfigPacket = null;
		AMFPacket lastVideoConfigPacket = null;
		
		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] timecodes = new long[8]; 
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
		
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		
		// A negative start means 0; otherwise seconds are rounded to milliseconds.
		long firstTimecode = startTime < 0 ? 0L : Math.round(startTime * 1000.0);
		long chunkDuration = 1000;
		long checkDuration = 12000;
		// Windows end at start+1000, start+2000, and so on up to start+12000, giving at most 12
		// passes. From -1.0 the limits run 1000 to 12000; from 5.0 they run 6000 to 17000.
		long maxTimecode = firstTimecode + checkDuration;
		long startSeekTC = firstTimecode + chunkDuration;
		

		// The reader's position before the scan, restored afterwards.
		IMediaReaderStreamPosition currentStreamPos = mediaReader.getStreamPosition(); 
		long curMaxTimecode = startSeekTC;
		do
		{
			packetList.clear();
			// Each pass clears the list and lets writePackets fill it up to the current limit.
			writeControl.setMaxTC(curMaxTimecode);
			
			mediaReader.writePackets(packetList, playlistCursor, writeControl, writeResults, timecodes, null);
			
			for(int i=0;i<packetList.size();i++)
			{
				AMFPacket packet = packetList.get(i);
	
				int amfPacketType = packet.getType();
				if (amfPacketType == 8)
				{
					if (lastAudioPacket == null)
					{
						int dataSize = packet.getSize();
						if (dataSize >= 2)
						{
							int headerByte = packet.getSecondByte();
							int audioCodecId = FLVUtils.getAudioCodec(packet);
							
							// AAC and H.264 frames need a second byte of 1; other codecs take the
							// first packet of at least 2 bytes as the frame, so no config packet
							// is recorded for them.
							if (audioCodecId == 10 ? headerByte == 1 : true)
							{
								lastAudioPacket = packet;
							}
							else if (headerByte == 0)
							{
								lastAudioConfigPacket = packet;
							}
						}
					}
				}
				else if (amfPacketType == 9)
				{
					if (lastVideoPacket == null)
					{
						int dataSize = packet.getSize();
						if (dataSize >= 2)
						{
							int headerByte = packet.getSecondByte();
							int videoCodecId = FLVUtils.getVideoCodec(packet);
							
							if (videoCodecId == 7 ? headerByte == 1 : true)
							{
								lastVideoPacket = packet;
							}
							else if (headerByte == 0)
							{
								lastVideoConfigPacket = packet;
							}
						}
					}
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
			
			// Leaves the loop once both frames are found; otherwise the window grows by one chunk.
			if (lastVideoPacket != null && lastAudioPacket != null)
				break;
			
			curMaxTimecode += chunkDuration;
		}
		while(curMaxTimecode <= maxTimecode);
		
		mediaReader.setStreamPosition(currentStreamPos);
		packets[0] = lastAudioPacket;
		packets[1] = lastVideoPacket;
		packets[2] = lastAudioConfigPacket;
		packets[3] = lastVideoConfigPacket;
		return packets;
	}

	public String describe(RTPSession session, RTPRequestStatus reqStatus)
	{
		return describe(session,0,reqStatus);
	}

	/**
	 * Expands placeholders in the configured session name with vhost name, vhost home path,
	 * application name, instance name and stream name.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(FileChunk.replace(22 + 12, ""), appInstance.getVHost().getName());
			props.put(FileChunk.replace(819 / 126, ""), appInstance.getVHost().getHomePath());
			props.put(Base64.getChars("", 37 + 22), appInstance.getApplication().getName());
			props.put(Base64.getChars("", 39 - -50), appInstance.getName());
			props.put(FileChunk.replace(18 - -39, ""), getStreamName());
	
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, props);
		}
		// Without a configured name, the stream name is used; the description has no such fallback
		// and stays null.
		if (sessionName == null)
			sessionName = getStreamName();
		
		return sessionName;
	}
	
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.getChars("", -10 - -21), appInstance.getVHost().getName());
			props.put(Base64.getChars("", 104 + 7), appInstance.getVHost().getHomePath());
			props.put(Base64.getChars("", 23 * 35), appInstance.getApplication().getName());
			props.put(Base64.getChars("", 57 + 65), appInstance.getName());
			props.put(FileChunk.replace(503 / 140, ""), getStreamName());
	
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, props);
		}
		
		return sessionDescription;
	}
	
	/**
	 * Replaces the tracks with one combined MPEG-TS stream track built from the newest audio and
	 * video packets, using stream packetizer 0 from the vhost's RTP context. It does nothing
	 * unless MPEG-TS output was chosen, and it stops after clearing the tracks when the live
	 * stream or media reader is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext context = appInstance.getVHost().getRTPContext();
			int audioBitrate = -1;
			if (mpegtsOut)
			{
				// Tracks are cleared before the source is checked, so a missing source leaves the
				// stream with no tracks.
				clearTracks();
				
				boolean isLive = this.isLive();
				
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				if (isLive)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}
				
				AMFPacket[] packets = null;
				if (isLive)
					packets = getLastPacketsByType(stream);
				else
					packets = getLastPacketsByType(mediaReader, -1.0);
				AMFPacket lastAudioPacket = packets[0];
				AMFPacket lastVideoPacket = packets[1];
				AMFPacket lastAudioConfigPacket = packets[2];
				AMFPacket lastVideoConfigPacket = packets[3];
				
				int packetizerIndex = 0;
				
				// Unlike describe, the packetizer item is looked up through the RTP context, not
				// the session.
				RTPPacketizerItem packetizerItem = context.getStreamPacketizerItem(appInstance, packetizerIndex);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.replace(51 - -18, "")+packetizerIndex);
				}
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 13 * 39)+packetizerIndex);
					}
					else
					{
						// Type 0 marks the combined stream track; audio information is fed to it
						// first and video information second.
						RTPTrack track = new RTPTrack(Base64.getChars("", 486 / 110));
						addTrack(track);
						track.setTrackType(0);

						packetizer.extractStreamInfo(track, lastAudioPacket, lastAudioConfigPacket);

						packetizer.extractStreamInfo(track, lastVideoPacket, lastVideoConfigPacket);

						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, audioBitrate);
						
						int timescale = describeInfo.getTimescale();
						
						track.setRTPPacketizer(packetizer);
						track.setTimescale(timescale);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the SDP text and creates the matching tracks on this stream, which is a side effect
	 * later SETUP and PLAY steps rely on. Returns null when nothing was written, as in the 403
	 * case, and sets 404 when the live stream or media reader is missing.
	 */
	public String describe(RTPSession session, int sdpLocation, RTPRequestStatus reqStatus)
	{
		StringBuffer sdp = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		// Without an application instance the status is 403 and nothing is written.
		if (appInstance == null)
		{
			RTSPStatics.setStatus(reqStatus,403);
		}
		else
		{
			RTPContext context = appInstance.getVHost().getRTPContext();
			
			boolean isMulticast = false;
			String hostAddrType = rtspOriginAddressType;
			String hostAddress = rtspConnectionIpAddress;
			String audioHostAddr = null;
			String videoHostAddr = null;
			int serverAudioPort = 0;
			int serverVideoPort = 0;
			int serverStreamPort = 0;
			int multicastTTL = -1;

			// An RTP destination overrides the caller's location: a stream destination forces
			// MPEG-TS output, any other disables it. Multicast destinations also supply address
			// type, addresses, TTL and positive ports.
			if (rtpDestination != null)
			{
				sdpLocation = rtpDestination.isStream()?1:-1;
				isMulticast = rtpDestination.isMulticast();
				
				if (isMulticast)
				{
					hostAddrType = rtpDestination.getHostType();
					hostAddress = rtpDestination.getHost();
					audioHostAddr = rtpDestination.getAudioHost();
					videoHostAddr = rtpDestination.getVideoHost();
					multicastTTL = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						serverAudioPort = rtpDestination.getAudioPort();

					if (rtpDestination.getVideoPort() > 0)
						serverVideoPort = rtpDestination.getVideoPort();

					if (rtpDestination.getStreamPort() > 0)
						serverStreamPort = rtpDestination.getStreamPort();
				}
			}
			
			// A positive location forces MPEG-TS output, a negative one disables it, and 0 follows
			// forceMPEGTSOut.
			if (sdpLocation > 0)
				mpegtsOut = true;
			else if (sdpLocation < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
			
			boolean isLive = this.isLive();
			
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			// A live source must exist in the stream map; a non-live source needs the reader from
			// createStream. Either failure returns before anything is appended.
			if (isLive)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(reqStatus,404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(reqStatus,404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
			}
			
			String transportStr = FileChunk.replace(-28 - 51, "");
			
			String ttlStr = "";
			// The TTL goes on the connection lines only for multicast with a positive TTL.
			if (isMulticast && multicastTTL > 0)
			{
				ttlStr = ""+multicastTTL;
			}
			
			String sessionDuration = Base64.getChars("", 33 * 21);
			// Non-live sources append the reader's duration in seconds, for example 95500 ms gives
			// 95.5.
			if (!isLive)
			{
				sessionDuration = Base64.getChars("", 41 + 113)+mediaReader.getDuration()/1000.0;
			}

			String sessionIdStr = session.getSessionId();

			String rtspSessionName = expandSessionName(appInstance);
			String rtspSessionDescription = expandSessionDescription(appInstance);	
			
			// version
			sdp.append(FileChunk.replace(10 - 12, ""));
			// The session id is written twice with a space between, followed by the origin address
			// type and address.
			sdp.append(Base64.getChars("", 449 / 109)+sessionIdStr+" "+sessionIdStr+Base64.getChars("", 28 + 60)+rtspOriginAddressType+" "+rtspOriginIpAddress+FileChunk.replace(5 * 53, ""));
			sdp.append(FileChunk.replace(-43 - -4, "")+rtspSessionName+Base64.getChars("", -37 - -2));
			if (rtspSessionDescription != null)
				sdp.append(Base64.getChars("", 232 / 36)+rtspSessionDescription+Base64.getChars("", -64 - 41));
			if (hostAddress != null)
				sdp.append(Base64.getChars("", 1258 / 195)+hostAddrType+" "+hostAddress+ttlStr+FileChunk.replace(981 / 189, ""));
			sdp.append(Base64.getChars("", -31 - -4));
			sdp.append(FileChunk.replace(-58 - -38, "")+sdpLang+FileChunk.replace(21 * 13, ""));
			sdp.append(FileChunk.replace(11 * 7, "")+sessionDuration+Base64.getChars("", 961 / 183));
			sdp.append(Base64.getChars("", 45 - 55));
			
			// Extra lines of type SDPLOCATION_STREAM go at session level, before any media
			// section.
			if (rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
				{
					if (rtspExtraLine.type != SDPLOCATION_STREAM)
						continue;
					
					sdp.append(rtspExtraLine.text+FileChunk.replace(42 - 24, ""));
				}
			}
			
			// select codecs
			AMFPacket[] packets = null;
			// Codec ids come from the frames found; a missing frame leaves -1 and that media
			// section out.
			if (isLive)
				packets = getLastPacketsByType(stream);
			else
				packets = getLastPacketsByType(mediaReader, -1.0);
			AMFPacket lastAudioPacket = packets[0];
			AMFPacket lastVideoPacket = packets[1];
			AMFPacket lastAudioConfigPacket = packets[2];
			AMFPacket lastVideoConfigPacket = packets[3];
			
			int audioCodecId = -1;
			if (lastAudioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(lastAudioPacket);
			int videoCodecId = -1;
			if (lastVideoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(lastVideoPacket);
			
			int audioBitrate = -1;
			IRTPPacketizer streamPacketizer = null;
			
			// MPEG-TS output uses one combined track with stream packetizer 0 from the session,
			// and its media section uses the stream port.
			if (mpegtsOut)
			{
				int packetizerIndex = 0;
	
				RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(context, appInstance, packetizerIndex);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", -20 - 41)+packetizerIndex);
				}
				else
				{
					streamPacketizer = packetizerItem.getInstance(appInstance, session);
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.replace(551 / 154, "")+packetizerIndex);
					}
					else
					{
						String trackId = FileChunk.replace(89 + 59, "");
	
						RTPTrack track = new RTPTrack(FileChunk.replace(24 - 16, ""));
						addTrack(track);
						track.setTrackType(0);
						
						streamPacketizer.extractStreamInfo(track, lastAudioPacket, lastAudioConfigPacket);
						streamPacketizer.extractStreamInfo(track, lastVideoPacket, lastVideoConfigPacket);
	
						RTPDescribeInfo describeInfo = streamPacketizer.getDescribeInfo(track, stream, null, null, 0, audioBitrate);
						
						int timescale = describeInfo.getTimescale();
						
						track.setRTPPacketizer(streamPacketizer);
						track.setTimescale(timescale);

						// With a destination, the track sends RTP-wrapped data only when the
						// destination says so.
						if (rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}

						// mpegts over rtp...
						sdp.append(Base64.getChars("", 622 / 206)+serverStreamPort+" "+transportStr+" "+describeInfo.getSDPTypeId()+Base64.getChars("", 30 + 120));

						sdp.append(describeInfo.getSDPStr());

						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.type != SDPLOCATION_VIDEO)
									continue;
								
								sdp.append(rtspExtraLine.text+FileChunk.replace(-62 - 7, ""));
							}
						}
						
						sdp.append(Base64.getChars("", 450 / 93)+trackId+FileChunk.replace(45 - -31, ""));
					}
				}
			}

			// Track ids get a counter suffix starting at 1: with audio and video, audio gets 1 and
			// video 2; with video alone, video gets 1.
			int nextTrackId = 1;
			
			// One audio track is created per describe, with a packetizer chosen by the audio codec
			// id; a missing packetizer is logged and no audio section is written.
			if (!mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(context, appInstance, audioCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", -30 - -25)+audioCodecId + Base64.getChars("", -11 - 5) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", -21 - -13)+audioCodecId + Base64.getChars("", 490 / 85) + FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						// The counter advances only once a packetizer instance exists, so a
						// skipped audio track does not use up an id.
						String trackId = FileChunk.replace(862 / 128, "")+(nextTrackId++);

						RTPTrack track = new RTPTrack(trackId);
						addTrack(track);
						track.setTrackType(8);
						
						packetizer.extractStreamInfo(track,lastAudioPacket, lastAudioConfigPacket);

						// The describe info supplies the SDP payload type, the SDP attribute text,
						// the timescale and, for audio, the channel count.
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, lastAudioPacket, lastAudioConfigPacket, 0, audioBitrate);
						
						track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : packetizer);
						track.setTimescale(describeInfo.getTimescale());
						track.setChannelCount(describeInfo.getChannels());

						if (rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}

						if (streamPacketizer == null)
						{
							sdp.append(Base64.getChars("", 21 * 37)+serverAudioPort+" "+transportStr+" "+describeInfo.getSDPTypeId()+FileChunk.replace(74 - 72, ""));
							if (audioHostAddr != null)
								sdp.append(FileChunk.replace(19 * 53, "")+hostAddrType+" "+audioHostAddr+ttlStr+FileChunk.replace(3 * 19, ""));
							sdp.append(describeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
								{
									if (rtspExtraLine.type != SDPLOCATION_AUDIO)
										continue;
									
									sdp.append(rtspExtraLine.text+Base64.getChars("", 19 * 33));
								}
							}
							
							sdp.append(FileChunk.replace(1559 / 227, "")+trackId+Base64.getChars("", -2 - -16));
						}
					}
				}
			}
			

			// Video follows the same steps as audio, with the video codec id and type 9, and takes
			// the next counter id.
			if (!mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(context, appInstance, videoCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 29 * 59)+videoCodecId + Base64.getChars("", 13 * 31) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 19 * 19)+videoCodecId + Base64.getChars("", 43 * 55) + FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String trackId = FileChunk.replace(3 - 10, "")+(nextTrackId++);

						RTPTrack track = new RTPTrack(trackId);
						addTrack(track);
						track.setTrackType(9);
						

						packetizer.extractStreamInfo(track,lastVideoPacket, lastVideoConfigPacket);
						
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, lastVideoPacket, lastVideoConfigPacket, 0, audioBitrate);
						
						track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : packetizer);
						track.setTimescale(describeInfo.getTimescale());

						if (rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}

						if (streamPacketizer == null)
						{
							sdp.append(Base64.getChars("", 905 / 179)+serverVideoPort+" "+transportStr+" "+describeInfo.getSDPTypeId()+Base64.getChars("", 97 - 12));
							if (videoHostAddr != null)
								sdp.append(FileChunk.replace(11 * 39, "")+hostAddrType+" "+videoHostAddr+ttlStr+FileChunk.replace(377 / 115, ""));
							sdp.append(describeInfo.getSDPStr());
	
							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
								{
									if (rtspExtraLine.type != SDPLOCATION_VIDEO)
										continue;
									
									sdp.append(rtspExtraLine.text+FileChunk.replace(39 * 37, ""));
								}
							}
							
							sdp.append(FileChunk.replace(43 * 25, "")+trackId+FileChunk.replace(15 - -7, ""));
						}
					}
				}
			}
		}
		// Returns null for an empty buffer, so callers can tell that nothing was described.
		return sdp.length() == 0 ? null : sdp.toString();
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * Converts a media timecode to NTP time against a fixed anchor: the first timecode seen maps
	 * to startTimeMillis. With a first timecode of 5000, a later 7500 becomes startTimeMillis plus
	 * 2500 ms.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long ntpTimecode = 0;
		synchronized(streamLock)
		{
			// The anchor is taken once, under streamLock, so concurrent first calls agree on it.
			if (firstTimecode == -1L)
				firstTimecode = timecode;
				
			long timeMS = startTimeMillis + (timecode - firstTimecode);
			ntpTimecode = SystemUtils.toNTPTime(timeMS);
		}
		return ntpTimecode;
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info from the newest audio and video packets, or from the file at start, for
	 * per-track output. With a combined stream track, or when the application instance or source
	 * is missing, the returned object keeps null text and -1 sequence numbers.
	 */
	public RTPInfo getRTPInfo(double start, int rtpVideoSeq, int rtpAudioSeq)
	{
		RTPInfo rtpInfoObj = new RTPInfo();
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean isLive = isLive();
					
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (isLive)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return rtpInfoObj;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return rtpInfoObj;
					}
					
					AMFPacket[] packets = null;
					if (isLive)
						packets = getLastPacketsByType(stream);
					else
						packets = getLastPacketsByType(mediaReader, start);
					AMFPacket lastAudioPacket = packets[0];
					AMFPacket lastVideoPacket = packets[1];
					

					if (lastAudioPacket != null || lastVideoPacket != null)
					{
						// The audio timecode overwrites the video one, so audio decides when both
						// frames exist.
						long timecode = -1;
						if (lastVideoPacket != null)
							timecode = lastVideoPacket.getAbsTimecode();
						if (lastAudioPacket != null)
							timecode = lastAudioPacket.getAbsTimecode();
						
						// Packet sequence numbers are recorded only when a timecode was found.
						if (timecode >= 0)
						{
							rtpInfoObj.rtpInfo = formatRTPInfo(timecode,rtpVideoSeq,rtpAudioSeq);

							if (lastAudioPacket != null)
								rtpInfoObj.audioSeq = lastAudioPacket.getSeq();
							if (lastVideoPacket != null)
								rtpInfoObj.videoSeq = lastVideoPacket.getSeq();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 13 * 49)+e.toString());
		}
		return rtpInfoObj;
	}

	/**
	 * Joins one RTP-Info entry per track in hash-map order, each with its URL, sequence number and
	 * RTP timestamp. Returns null when there are no tracks; the map is read without streamLock.
	 */
	public String formatRTPInfo(long timecode, int rtpVideoSeq, int rtpAudioSeq)
	{
		String rtpInfo = null;
		
		for(String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			// The track's RTSP setup URL is used when present; otherwise the track name is.
			String url = trackName;
			String setupURL = track.getRTSPSetupURL();
			if (setupURL != null)
				url = setupURL;
			int seq = track.isVideo() ? rtpVideoSeq : rtpAudioSeq;
			// Milliseconds are scaled to the track timescale and wrapped to 32 bits: 10000 ms at
			// 90000 gives 900000, and at 44100 gives 441000.
			long rtpTimecode = timecode * track.getTimescale() / 1000 % 4294967296L;
			
			rtpInfo = (rtpInfo == null ? "" : rtpInfo+"")+
				Base64.getChars("", 39 * 29)+url+
				FileChunk.replace(8 + 28, "")+seq+
				Base64.getChars("", 23 + 121)+rtpTimecode;
		}
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}
	
	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	/**
	 * Read and written under streamLock.
	 */
	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list of alternatives: entries are split, keyed by their
	 * first two fields joined, and tried against fixed preference orders. The orders differ for
	 * MPEG-TS output and unicast or multicast. On an exception the input string is returned
	 * unchanged.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String bestMatch = transportStr;
		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String,String> transportResponseMap = new HashMap<String,String>();
				List<String> allTransports = new ArrayList<String>();
				// Empty pieces are skipped, and every non-empty piece is kept in order as a
				// fallback candidate.
				String[] transports = transportStr.split(FileChunk.replace(830 / 134, ""));
				for(int i=0;i<transports.length;i++)
				{
					String transportResponse = transports[i].trim();
					if (transportResponse.length() > 0)
					{
						allTransports.add(transportResponse);
						try
						{
							// Entries with fewer than two fields are kept as candidates but cannot
							// match a preferred key; a duplicate key keeps the later entry.
							String[] arr = transportResponse.split(FileChunk.replace(62 - -29, ""));
							if (arr.length >= 2)
								transportResponseMap.put(arr[0]+""+arr[1], transportResponse);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 11 + 49)+transportStr+FileChunk.replace(978 / 213, "")+e.toString());
						}
					}
				}

				
				boolean isMPEGTSOut = isMPEGTSOut();
				boolean isMulticast = false;
				if (rtpDestination != null)
				{
					isMulticast = rtpDestination.isMulticast();
				}
				// The port part of each lookup key depends on whether the RTP destination is
				// multicast; without a destination, unicast is assumed.
				String port = isMulticast?FileChunk.replace(47 - -34, ""):FileChunk.replace(69 + 36, "");
				bestMatch = null;
				
				// Each preferred key is tried in order and the first hit wins. After the fixed
				// keys, the first key with the right prefix that contains the port part is taken,
				// in hash-map order.
				if (isMPEGTSOut)
				{
					bestMatch = transportResponseMap.get(Base64.getChars("", 17 + 95)+port);
					if (bestMatch == null)
					{
						bestMatch = transportResponseMap.get(Base64.getChars("", 72 - 19)+port);
						if (bestMatch == null)
						{
							bestMatch = transportResponseMap.get(FileChunk.replace(23 * 27, "")+port);
							if (bestMatch == null)
							{
								bestMatch = transportResponseMap.get(FileChunk.replace(22 - 13, "")+port);
								if (bestMatch == null)
								{
									bestMatch = transportResponseMap.get(FileChunk.replace(20 + 106, "")+port);
									if (bestMatch == null)
									{
										bestMatch = transportResponseMap.get(Base64.getChars("", 468 / 113)+port);
										if (bestMatch == null)
										{
											for(String key : transportResponseMap.keySet())
											{
												if (key.startsWith(FileChunk.replace(85 - 35, "")))
												{
													if (key.indexOf(port) >= 0)
													{
														bestMatch = transportResponseMap.get(key);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					bestMatch = transportResponseMap.get(FileChunk.replace(-65 - -64, "")+port);
					if (bestMatch == null)
					{
						bestMatch = transportResponseMap.get(Base64.getChars("", 529 / 119)+port);
						if (bestMatch == null)
						{
							bestMatch = transportResponseMap.get(FileChunk.replace(-17 - 59, "")+port);
							if (bestMatch == null)
							{
								bestMatch = transportResponseMap.get(FileChunk.replace(49 * 17, "")+port);
								if (bestMatch == null)
								{
									for(String key : transportResponseMap.keySet())
									{
										if (key.startsWith(Base64.getChars("", 3 - 31)))
										{
											if (key.indexOf(port) >= 0)
											{
												bestMatch = transportResponseMap.get(key);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Without any match, the first non-empty entry is used, or the whole input when
				// there were none.
				if (bestMatch == null)
				{
					if (allTransports.size() > 0)
						bestMatch = allTransports.get(0);
					else
						bestMatch = transportStr;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.getChars("", -59 - 41)+bestMatch);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(42 - -29, "")+transportStr+FileChunk.replace(678 / 138, "")+e.toString());
			}
		}
		return bestMatch;
	}

	/**
	 * Hands out interleave channels two at a time: 0, then 2, then 4, and so on, under streamLock.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleaveChannel = 0;
		synchronized(streamLock)
		{
			interleaveChannel = nextInterleaveChannel;
			nextInterleaveChannel += 2;
		}
		return interleaveChannel;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout when the touch counter has not changed for longer than sessionTimeout
	 * milliseconds between calls. The idle time counts from the first check that saw the current
	 * counter, so detection can lag the last touch by up to one check interval.
	 */
	public boolean isTimeout(long curTime, int sessionTimeout)
	{
		boolean timeout = false;
		synchronized(timeoutLock)
		{
			// On the first call, or after any touch, the new counter and time are recorded and no
			// timeout is reported.
			if (lastTouchCounter < 0 || touchCounter != lastTouchCounter)
			{
				lastTouchCounter = touchCounter;
				lastTimeoutCheckTime = curTime;
			}
			else
			{
				// For example, a check at 1000 records the counter; with no touches, a check at
				// 92000 and a timeout of 90000 gives 91000 > 90000, so it times out.
				timeout = (curTime - lastTimeoutCheckTime) > sessionTimeout;
			}
		}
		return timeout;
	}
	
	/**
	 * Each touch moves the counter, which makes the next isTimeout call restart its idle window.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCounter++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers test only for null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The VOD timecode getters and setters go through streamLock, as startPlayback writes these
	 * fields while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		synchronized(streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC;
		}
		return vodStartTimeTC;	
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		synchronized(streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		synchronized(streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		return vodPlayLen;	
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}
		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean rtspAlwaysUseSDPPorts = false;
		synchronized(streamLock)
		{
			rtspAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		return rtspAlwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Extra lines are appended in call order, and describe writes them in that order inside their
	 * section.
	 */
	public void putRTSPSessionExtraLine(int type, String text)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(type, text));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy, so callers may iterate while lines are added or cleared.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> rtspExtraLinesTemp = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			rtspExtraLinesTemp.addAll(rtspExtraLines);
		}
		return rtspExtraLinesTemp;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;
		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang()
	{
		String sdpLang = null;
		synchronized(streamLock)
		{
			sdpLang = this.sdpLang;
		}
		return sdpLang;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
}
