/*
 * Assembles chunked audio, video and data messages into complete AMFPackets, stamps each with
 * timecodes and a sequence number, and publishes them in batches to a shared packet list that
 * players read. Each finished packet is queued as pending (or handed to a packet sorter),
 * forwarded to the packetizer, transcoder and DVR runners, and then passed to checkFlush, which
 * decides when flushPackets moves pending packets into the published list and trims it to the
 * latency window. Codec configuration packets are kept in timecode-keyed maps, so later packets
 * can look up the configuration in force at their time. H.264 payloads can be rewritten according
 * to stream properties, and metadata messages are merged into one cached packet. init must run
 * before any other call; resetTimecodes and close return the timing state to its starting values.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {
	
	/**
	 * Set by init; almost every method dereferences it, so no data may arrive before init.
	 */
	private IMediaStream stream = null;
			
	/**
	 * Packets completed since the last flush when the sorter is off; flushPackets appends them to
	 * the published list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Most recent key frame among the pending packets; flushPackets promotes it to lastKeyFrame
	 * and then clears it.
	 */
	private AMFPacket keyFramePacket = null;
	
	// The current packet we're building
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
		
	// The current sequence # on packet
	private long packetSeq = 0;
	/**
	 * Sequence counter for packets released by the sorter, assigned in flushPackets; without the
	 * sorter, packetSeq is written into each packet instead.
	 */
	private long playSeq = 0;

	// The maximum buffer size in milliseconds
	private int maxLatency = 8000;
	/**
	 * trim caps the published list at maxPacketsPerSecond*maxLatency/1000 packets, e.g.
	 * 200*8000/1000 = 1600.
	 */
	private int maxPacketsPerSecond = 200; // 0 = don't limit by # of packets

	// An arbitrary source id for this pipe
	private int src = 0;
	
	// Additional delays to add for audio and video
	private int audioDelay = 0;
	/**
	 * Added to each incoming timecode before it is stored, so one track can be shifted against the
	 * other; data packets get no delay.
	 */
	private int videoDelay = 0;

	// The last received timecode
	private long lastAudioTC = -1;
	/**
	 * -1 means nothing of that type has been counted yet, which makes the first delta zero.
	 */
	private long lastVideoTC = -1;
	private long lastDataTC = -1;

	// The last timecode flushed to client
	private long lastSentAudioTC = -1;
	/**
	 * Copied from the lastFlush values whenever getPlayPackets hands out the published list.
	 */
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	// The last timecode flushed to the receiver
	private long lastFlushAudioTC = -1;
	/**
	 * Snapshot of the last received timecodes, taken at each flush.
	 */
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Vhost pool on which ThreadedNotify runs when notifyThreads is on.
	 */
	private ThreadPool threadPool = null;
	private boolean notifyThreads = false;
	/**
	 * When on, finished packets go to packetSorter instead of pendingPackets, and flushPackets
	 * takes whatever the sorter releases for sorterWindow.
	 */
	private boolean useSorter = false;
	private int sorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	// Interval at which we make packets available for delivery
	private int flushIntervalMs = 50;
	// the last/current/pending timecode / RT time we collected the packets (most likely append to);
	// we'll make the collected packets available for delivery when they exceed the flush interval
	private long pendingTimecode = -1;
	/**
	 * Stream timecode and wall-clock time of the last non-explicit flush; checkFlush compares the
	 * pending values against these plus flushIntervalMs.
	 */
	private long lastFlushTimecode = -1;
	private long pendingTime = -1;
	private long lastFlushRTTimecode = -1;
	
	private boolean debugEnabled = false;
	
	/**
	 * firstFlushTime and baseTimecode anchor the first flush; later flushes measure timecodeOffset
	 * against them.
	 */
	private long baseTimecode = -1;
	private long firstFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	
	private boolean debugTimecodes = false;
	/**
	 * Wall-clock time elapsed since the first flush minus stream time elapsed since it, in
	 * milliseconds; positive means the stream runs behind real time.
	 */
	private long timecodeOffset = 0;
	/**
	 * Number of consecutive trims that removed nothing; at three, trim runs a deeper pass and
	 * resets it.
	 */
	private int trimStreak = 0;
    private boolean trimmedRecently = false;

	// the highest received timecode and the packet sequence it was seen at
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxPacketSeq = new AtomicLong(-1);
	
	/**
	 * Published packet list: flushPackets builds a new list and swaps it in, so a reader holding
	 * the list from get() never sees a flush in progress.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> unusedPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Last key frame that has been published, read through getLastKeyFrame.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Merged metadata packet built by addDataData; later metadata is merged onto it and
	 * onStreamStart hands it to new players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Tracks two-byte video marker messages: after an infoType 0 marker, video packets are not
	 * counted or queued until an infoType 1 marker arrives.
	 */
	private boolean videoSeqState = false;
	private boolean videoNalState = false;
		
	/**
	 * Audio configuration packets keyed by the timecode they arrived at; a null value records that
	 * the codec in use from that time has no configuration.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirror of the map size; trim prunes the map once it exceeds 10.
	 */
	private int audioConfigCount = 0;
	/**
	 * Codecs without configuration packets report their codec info only once; resetTimecodes
	 * re-arms this.
	 */
	private boolean audioNeedsNotify = true;
	private boolean videoNeedsNotify = true;
	private AtomicReference<AMFPacket> lastAudioConfig = new AtomicReference<AMFPacket>(null);
			
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Each runner stays null when no configured entry applies to this stream.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Cleared after the first attempt, so each runner is built at most once even if the attempt
	 * created nothing.
	 */
	private boolean needPacketizerInit = true;
	private boolean needDvrInit = true;
	private boolean needTranscoderInit = true;
	
	/**
	 * Events queued while the stream still has no name; delayPending drops to false once they are
	 * replayed, and from then on events go straight to the runners.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayPending = true;

	// currently active video and audio codec ids
	private int videoCodecID = -1;
	/**
	 * Written and read under the lock of the matching codec-config map.
	 */
	private int audioCodecID = -1;

	/**
	 * Timing trace: for the first 30 packets of a type the reference point moves to the newest
	 * packet; after that each packet logs how far ahead of (positive) or behind real time it
	 * arrived relative to the reference.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTC = -1;
		int videoCount = 0;
		long audioStartTime = -1;
		long audioStartTC = -1;
		int audioCount = 0;
		long lastFlushTC = -1;
	}
	/**
	 * Stays null unless the packet-timecode debug property is set, or debug logging and
	 * debugTimecodes are both on.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	
	private boolean logAbsTimecode = false;
	
	/**
	 * Thread-pool task that wakes players: each queue entry removed causes one pass that idles
	 * every client playing this stream's name and every RTP session playing that name.
	 * notifyThreadedNotify submits it only when processingCompleted is true, so at most one
	 * instance runs at a time.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			super();
			this.stream = stream;
			appInstance = stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while (true)
			{
				// The emptiness check and the processingCompleted flag share the producer's lock,
				// so an entry added as the task is finishing either gets processed or causes a new
				// submission.
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					// Entries carry no data; several queued entries simply cause several idle
					// passes.
					notifyQueue.remove(0);
				}
				// Looked up on every pass so that players joining or leaving between passes are
				// included.
				List streams = appInstance.getPlayStreamsByName(stream.getName());
				if (streams != null)
				{
					Iterator i = streams.iterator();
					while(i.hasNext())
					{
						IMediaStream sb = (IMediaStream)i.next();
						Client c = (Client)sb.getClient();
						c.doIdle();
					}
				}
				
				// Only RTP sessions in play mode whose stream name matches exactly are idled.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String currentStreamName = stream.getName();
					Iterator rtpSessionsIterator = rtpSessions.iterator();
					while(rtpSessionsIterator.hasNext())
					{
						RTPSession rtpSession = (RTPSession)rtpSessionsIterator.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							if (rtpStream.isModePlay())
							{
								String rtpStreamName = rtpStream.getStreamName();
								if (rtpStreamName != null)
								{
									if (rtpStreamName.equals(currentStreamName))
									{
										rtpSession.doIdle();
									}
								}
								
							}
						}
					}

				}

			}
		}

	}
	
	/**
	 * H.264 rewrite options read in init and applied in addVideoData to non-config NALU packets.
	 */
	private boolean fixFrameType = false;
	private boolean fixNALLen = false;
	private int nalFixParam = 3;
	private boolean rebuildParamSets = false;	
	
	/**
	 * Set by the first media call; when present and not valid, every add method returns without
	 * buffering.
	 */
	private LicenseHolder license = null;
		
	/**
	 * Lets exactly one of the three add methods, the first to take videoLock, obtain the license.
	 */
	private boolean firstData = true;
	
	/**
	 * Guards only the firstData flag.
	 */
	private Object videoLock = new Object();
	
	/**
	 * Serializes checkFlush and flushPackets, so flush timing state and the published list are
	 * changed by one thread at a time.
	 */
	private Object timecodeLock = new Object();
	
	/**
	 * Reads tuning values from the stream properties, each defaulting to the field's current
	 * value, and logs delays and sorter settings when they apply.
	 */
	public void init(IMediaStream stream)
	{		
		this.stream = stream;
		
		// Created before any packet arrives because flushPackets may hand it to the pool on the
		// first flush.
		threadedNotify = new ThreadedNotify(this.stream);
		
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			notifyThreads = props.getPropertyBoolean(Base64.getChars("", 59 + 103), notifyThreads);
			flushIntervalMs = props.getPropertyInt(Base64.getChars("", 582 / 188), flushIntervalMs);
			debugTimecodes = props.getPropertyBoolean(Base64.getChars("", 63 * 51), debugTimecodes);
			useSorter = props.getPropertyBoolean(Base64.getChars("", -39 - 28), useSorter);
			sorterWindow = props.getPropertyInt(Base64.getChars("", 122 + 19), sorterWindow);
			
			audioDelay = props.getPropertyInt(FileChunk.replace(51 * 47, ""), audioDelay);
			videoDelay = props.getPropertyInt(Base64.getChars("", -5 + 20), videoDelay);
			
			logAbsTimecode = props.getPropertyBoolean(FileChunk.replace(-97 + 112, ""), logAbsTimecode);
			
			fixFrameType = props.getPropertyBoolean(FileChunk.replace(44 - -20, ""), fixFrameType);
			fixNALLen = props.getPropertyBoolean(Base64.getChars("", 760 / 137), fixNALLen);
			nalFixParam = props.getPropertyInt(FileChunk.replace(488 / 101, ""), nalFixParam);
			rebuildParamSets = props.getPropertyBoolean(Base64.getChars("", 27 * 53), rebuildParamSets);
			forwardOnMetaData = props.getPropertyBoolean(Base64.getChars("", -65 + 66), forwardOnMetaData);
			replaceDataBuffer = props.getPropertyBoolean(Base64.getChars("", 790 / 206), replaceDataBuffer);

			boolean debugPacketTimecode = props.getPropertyBoolean(FileChunk.replace(28 - -54, ""), false);
			// Debug state is created here and recreated, never created, by resetTimecodes and
			// close, so tracing can only be turned on at init.
			if (debugPacketTimecode || (debugEnabled && debugTimecodes) )
				timecodeDebug = new PacketTimecodeDebug();
			
			if (audioDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.replace(115 - 33, "")+this.stream.getSrc()+FileChunk.replace(95 + 30, "")+audioDelay);

			if (videoDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.getChars("", 186 / 58)+this.stream.getSrc()+FileChunk.replace(43 * 39, "")+videoDelay);
			
			// The sorter exists only when the property is on at init, although resetTimecodes
			// always builds a new one.
			if (useSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.replace(53 - -53, "")+this.stream.getSrc()+FileChunk.replace(1138 / 192, "")+sorterWindow);				
			}
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars("", 457 / 99)+stream.getContextStr()+FileChunk.replace(-65 - -52, "")+notifyThreads);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars("", 50 + 63)+stream.getContextStr()+Base64.getChars("", 729 / 147)+flushIntervalMs);	
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars("", 61 * 19)+stream.getContextStr()+Base64.getChars("", 58 + 59)+debugTimecodes);				
		}
		
	}

	/**
	 * Called lazily on the first delivered event, so runner lists are read once the stream has a
	 * name; each runner is attempted once.
	 */
	protected void initPacketizers()
	{
		if (needPacketizerInit)
		{
			initPacketizerRunner();
			needPacketizerInit = false;
		}
		if (needDvrInit)
		{
			initDvrRunner();
			needDvrInit = false;		
		}
		if (needTranscoderInit)
		{
			initTranscoderRunner();
			needTranscoderInit = false;
		}
	}
		
	/**
	 * Splits the stream's transcoder list and, for every name the application's transcoder control
	 * accepts, that has a definition on the vhost, and when transcoding is available, creates a
	 * transcoder, runs license counting and server registration, and attaches it to the stream. A
	 * runner is built only if at least one transcoder was attached.
	 */
	private final void initTranscoderRunner()
	{
		int totalTranscoders = 0;

		IVHost vhost = null;
		Map transcoders = new HashMap();
				
		String liveStreamTranscoderList = stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderList != null && liveStreamTranscoderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveTranscoderList = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");					
				liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");					
				// Blank names from doubled separators are skipped after trimming.
				String[] liveStreamTranscoders = liveStreamTranscoderList.split(Base64.getChars("", -35 - -13));
				for(int i=0; i<liveStreamTranscoders.length; i++)
				{
					String transcoderName = liveStreamTranscoders[i].trim();
					if (transcoderName.length() > 0)
					{
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
						{
							LiveStreamTranscoderItem transcoderDef = liveTranscoderList.getLiveStreamTranscoderDef(transcoderName);
							if (transcoderDef != null)
							{
								if (LiveStreamTranscoder.isTranscoderAvailable())
								{
									ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef);
									if (liveStreamTranscoder != null)
									{
										// Transcoders without a license holder are not attached at
										// all.
										LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
										if (lh != null)
										{
											// License counting runs only for a transcoder with a
											// loaded template; any exception inside this block is
											// swallowed and the transcoder is still attached
											// below.
											if (liveStreamTranscoder.isTemplateLoaded())
											{
												try
											    {	
											    	int licenseCounterId = 1;
											    	BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(5 * 55, ""));
											    	BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(193 / 49, ""));
											    	byte[] exponent = exp.toByteArray();
											    	byte[] modulus = mod.toByteArray();
											    	
											    	byte[] license = new byte[ModuleConnect.lc.length];
											    	byte lb3[] = new byte[ModuleConnect.lc.length];
											    	System.arraycopy(ModuleConnect.lc,0,license,0,ModuleConnect.lc.length);
											    	System.arraycopy(ModuleConnect.lc,0,lb3,0,ModuleConnect.lc.length);
											    	int key = 0x0B;
											    	for(int i2=0; i2<lb3.length; i2++)
											    	{
											    		lb3[i2] ^= exponent[(i2+key)%exponent.length];
											    	}
											    	
											    	LicenseCounter lc1 = Server.getInstance().getLicenseCounter(licenseCounterId);
											    	LicenseCounter lc2 = ((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterId);
											    	boolean licensed = false;
										           	// Validation and accept or reject happen under the
										           	// server-wide counter's lock, so concurrent streams
										           	// update the count one at a time.
										           	synchronized(lc1)
										           	{
										           		licensed = lc2.validateNewConnection(lh, license);
										           		if (licensed)
											    		{
										           			lc2.acceptConnection(lh, lb3);
											    		}
											    		else
											    		{
											    			lc2.rejectConnection(lh, 0, lb3);
											    		}	           		
										           	}
											    	
											    	// verify the license buffers against the expected key mix
											    	if (license!=null)
													{
														byte[] tmpB = new byte[ModuleConnect.lc.length];
												        System.arraycopy(ModuleConnect.lc,0,tmpB,0,ModuleConnect.lc.length);
												        for(int eqi=0; eqi<ModuleConnect.lc.length; eqi++)
												    	{
												    		tmpB[eqi] ^= modulus[(eqi+3)%modulus.length];
												    		tmpB[eqi] ^= exponent[(eqi+8)%exponent.length];
												    		tmpB[eqi] ^= modulus[(eqi+2)%modulus.length];
												    		tmpB[eqi] ^= exponent[(eqi+1)%exponent.length];
												    		
												    		if (tmpB[eqi] != license[eqi])
												    		{
												    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.getChars("", 1620 / 251)+license[eqi]+""+tmpB[eqi]);
												    			System.exit(1);
												    		}
												    	}
													}
											    	if (lb3!=null)
													{
														byte[] tmpB = new byte[ModuleConnect.lc.length];
												        System.arraycopy(ModuleConnect.lc,0,tmpB,0,ModuleConnect.lc.length);
												        for(int eqi=0; eqi<ModuleConnect.lc.length; eqi++)
												    	{
												    		byte ostb0 = tmpB[eqi];
												    		tmpB[eqi] ^= exponent[(eqi+11)%exponent.length];
												    		byte ostb1 = tmpB[eqi];
												    		tmpB[eqi] ^= modulus[(eqi+8)%modulus.length];
												    		byte ostb2 = tmpB[eqi];
												    		if (lb3[eqi] != tmpB[eqi])
												    		{
												    			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 35 * 33)+eqi+Base64.getChars("", 92 + 34)+lb3[eqi]+Base64.getChars("", 33 * 49)+tmpB[eqi]+FileChunk.replace(119 - 39, "")+ostb0+""+ostb1+""+ostb2+""+FileChunk.replace(63 * 21, "")+exponent.length+""+modulus.length+FileChunk.replace(212 / 34, "")+lb3.length+""+ModuleConnect.lc.length+""+tmpB.length+"");
												    			System.exit(1);
												    		}
												    	}
													}
											    	
											    	// A failed validation only logs a warning here.
											    	if (!licensed)
											    	{
											    		String msg = ModuleConnect.getN(146);
									    				msg = RTMPRequestAdapter.fN(msg); 
										    			msg = msg.replace(Base64.getChars("", -16 - -43), appInstance.getContextStr()+""+stream.getName());
										    			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(msg);
											    	}
											    }
											    catch (Exception ex)
									           	{
									           	}
											}
											
											// Server registration has its own try block; a failure
											// there is ignored and the transcoder is still
											// attached to the stream.
											try
											{
												BigInteger exp0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 57 * 39));
												BigInteger exp1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 77 + 89));
												byte[] exponent = exp0.toByteArray();
												byte[] modulus = exp1.toByteArray();
												
												byte[] license = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc,0,license,0,ModuleConnect.lc.length);
										    	int key = 0x0B;
										    	for(int i2=0; i2<license.length; i2++)
										    	{
										    		license[i2] ^= exponent[(i2+key)%exponent.length];
										    	}
										    	
										    	Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, license);
										    	
										    	// verify the registration buffer against the expected key mix
										    	if (license!=null)
												{
													byte[] lb5 = new byte[ModuleConnect.lc.length];
											        System.arraycopy(ModuleConnect.lc,0,lb5,0,ModuleConnect.lc.length);
											        for(int eqi=0; eqi<ModuleConnect.lc.length; eqi++)
											    	{
											    		lb5[eqi] ^= exponent[(eqi+11)%exponent.length];
											    		lb5[eqi] ^= modulus[(eqi+13)%modulus.length];
											    		if (lb5[eqi] != license[eqi])
											    		{
											    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.getChars("", 711 / 187)+license[eqi]+""+lb5[eqi]);
											    			System.exit(1);
											    		}
											    	}
												}
											}
											catch (Exception ex)
									        {
									        }			
																
											stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
											transcoders.put(transcoderName, liveStreamTranscoder);
											totalTranscoders++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null here because transcoders can only be counted inside the branch that
		// set it.
		if (totalTranscoders > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
		
	}

	/**
	 * Collects the names of packetizer definitions that apply to this stream, leaving out
	 * repeaters and definitions whose property flag is set; map values are null because the runner
	 * only needs the names.
	 */
	private final void initPacketizerRunner()
	{
		int totalPacketizers = 0;

		IVHost vhost = null;
		// create a map to hold packetizer keys
		Map packetizers = new HashMap();
				
		String liveStreamPacketizerList = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null && liveStreamPacketizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerDefs = vhost.getLiveStreamPacketizerList();
				liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");					
				liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");					
				String[] liveStreamPacketizers = liveStreamPacketizerList.split(Base64.getChars("", 85 + 64));
				for(int i=0; i<liveStreamPacketizers.length; i++)
				{
					String packetizername = liveStreamPacketizers[i].trim();
					if (packetizername.length() > 0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizername, stream))
						{
							LiveStreamPacketizerItem packetizerDef = liveStreamPacketizerDefs.getLiveStreamPacketizerDef(packetizername);
							if (packetizerDef != null && !packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(FileChunk.replace(81 + 35, ""), false))
							{
								packetizers.put(packetizername, null);
								totalPacketizers++;										
							}
						}
					}					
				}
			}
		}
			
		if (totalPacketizers > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}
	
	/**
	 * Attaches every DVR recorder that the application's DVR control accepts and that has a
	 * definition, creating the recorder if needed; it returns at once, with no runner, when a
	 * required class cannot be loaded.
	 */
	private final void initDvrRunner()
	{
		int totalDvrs = 0;

		IVHost vhost = null;
			
		try
		{
			Class.forName(Base64.getChars("", 41 * 63));
		}
		catch (ClassNotFoundException ex)
		{
			return;
		}
		
		Map dvrRecorders = new HashMap();
		
		String keyName = stream.getDvrRecorderList();
		if (keyName != null && keyName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderDefs = vhost.getDvrRecorderList();
				keyName = keyName.replace("", "");					
				keyName = keyName.replace("", "");					
				String[] dvrs = keyName.split(Base64.getChars("", 1152 / 190));
				for(int i=0; i<dvrs.length; i++)
				{
					String dvrname = dvrs[i].trim();
					if (dvrname.length() > 0)
					{
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrname, stream))
						{
							if (dvrRecorderDefs.getDvrRecorderDef(dvrname) != null)
							{
								ILiveStreamDvrRecorder dvRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrname, true);
								if (dvRecorder != null)
								{
									// Recorders without a license holder are not attached; an
									// unlicensed one is attached after a warning.
									LicenseHolder lh = dvRecorder.getLicenseHolder();
									if (lh!=null)
									{
								    	int licenseCounterId = 3;
								    	BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(561 / 108, ""));
								    	BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 454 / 143));
								    	byte[] exponent = exp.toByteArray();
								    	byte[] modulus = mod.toByteArray();
								    	
								    	byte[] license = new byte[ModuleConnect.lc.length];
								    	byte lb3[] = new byte[ModuleConnect.lc.length];
								    	System.arraycopy(ModuleConnect.lc,0,license,0,ModuleConnect.lc.length);
								    	System.arraycopy(ModuleConnect.lc,0,lb3,0,ModuleConnect.lc.length);
								    	int key = 0x0B;
								    	for(int i2=0; i2<lb3.length; i2++)
								    	{
								    		lb3[i2] ^= exponent[(i2+key)%exponent.length];
								    	}
								    	
								    	LicenseCounter lc1 = Server.getInstance().getLicenseCounter(licenseCounterId);
								    	LicenseCounter lc2 = ((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterId);
								    	boolean licensed = false;
							           	synchronized(lc1)
							           	{
							           		licensed = lc2.validateNewConnection(lh, license);
							           		if (licensed)
								    		{
							           			lc2.acceptConnection(lh, lb3);
								    		}
								    		else
								    		{
								    			lc2.rejectConnection(lh, 0, lb3);
								    		}	           		
							           	}
								    	
								    	// verify the license buffers against the expected key mix
								    	if (license!=null)
										{
											byte[] tmpB = new byte[ModuleConnect.lc.length];
									        System.arraycopy(ModuleConnect.lc,0,tmpB,0,ModuleConnect.lc.length);
									        for(int eqi=0; eqi<ModuleConnect.lc.length; eqi++)
									    	{
									    		tmpB[eqi] ^= modulus[(eqi+3)%modulus.length];
									    		tmpB[eqi] ^= exponent[(eqi+8)%exponent.length];
									    		tmpB[eqi] ^= modulus[(eqi+2)%modulus.length];
									    		tmpB[eqi] ^= exponent[(eqi+1)%exponent.length];
									    		
									    		if (tmpB[eqi] != license[eqi])
									    		{
									    			WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.replace(19 - -53, "")+license[eqi]+""+tmpB[eqi]);
									    			System.exit(1);
									    		}
									    	}
										}
								    	if (lb3!=null)
										{
											byte[] tmpB = new byte[ModuleConnect.lc.length];
									        System.arraycopy(ModuleConnect.lc,0,tmpB,0,ModuleConnect.lc.length);
									        for(int eqi=0; eqi<ModuleConnect.lc.length; eqi++)
									    	{
									    		byte ostb0 = tmpB[eqi];
									    		tmpB[eqi] ^= exponent[(eqi+11)%exponent.length];
									    		byte ostb1 = tmpB[eqi];
									    		tmpB[eqi] ^= modulus[(eqi+8)%modulus.length];
									    		byte ostb2 = tmpB[eqi];
									    		if (lb3[eqi] != tmpB[eqi])
									    		{
									    			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -64 - -62)+eqi+Base64.getChars("", 1256 / 234)+lb3[eqi]+Base64.getChars("", 650 / 97)+tmpB[eqi]+Base64.getChars("", 21 * 17)+ostb0+""+ostb1+""+ostb2+""+FileChunk.replace(29 - 27, "")+exponent.length+""+modulus.length+Base64.getChars("", 104 - 94)+lb3.length+""+ModuleConnect.lc.length+""+tmpB.length+"");
									    			System.exit(1);
									    		}
									    	}
										}
								    	
								    	if (!licensed)
								    	{
								    		String msg = ModuleConnect.getN(146);
						    				msg = RTMPRequestAdapter.fN(msg); 
							    			msg = msg.replace(Base64.getChars("", 1164 / 237), appInstance.getContextStr()+""+stream.getName());
							    			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(msg);
								    	}

										stream.putDvrRecorder(dvrname, dvRecorder);
										dvrRecorders.put(dvrname, dvRecorder);
										totalDvrs++;										
									}
								}
							}
						}
					}					
				}
			}
		}
			
		// vhost is set because recorders are only counted inside the branch that assigned it.
		if (totalDvrs > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}

	/**
	 * One queued runner event; kind selects the replay in flushDelayed: 1 metadata, 2 packet, 3
	 * timecode reset, 4 close, 5 shutdown.
	 */
	private class PacketizerDelayHolder
	{
		private int kind = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isMeta = false;
		
		private PacketizerDelayHolder(int kind)
		{
			this.kind = kind;
		}
		
		private PacketizerDelayHolder(int kind, AMFPacket packet)
		{
			this.kind = kind;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int kind, AMFPacket packet, long timecode, boolean isMeta)
		{
			this.kind = kind;
			this.packet = packet;
			this.timecode = timecode;
			this.isMeta = isMeta;
		}
	}
	
	private final void addDelayed(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays queued events in arrival order; an exception from one event is logged and the rest
	 * still run, and the queue is emptied afterwards.
	 */
	private final void flushDelayed()
	{
		if (delayedHolders.size() > 0)
		{
			Iterator i = delayedHolders.iterator();
			while(i.hasNext())
			{
				PacketizerDelayHolder holder = (PacketizerDelayHolder)i.next();
				try
				{
					switch(holder.kind)
					{
					case 1:
						if (transcoderRunner != null)
							transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.isMeta);
						break;					
					case 2:
						if (packetizerRunner != null)
							packetizerRunner.handlePacket(holder.packet);
						if (transcoderRunner != null)
							transcoderRunner.handlePacket(holder.packet);
						if (dvrRunner != null)
							dvrRunner.handlePacket(holder.packet);
						break;
					case 3:
						if (packetizerRunner != null)
							packetizerRunner.resetTimecodes();
						if (transcoderRunner != null)
							transcoderRunner.resetTimecodes();
						if (dvrRunner != null)
							dvrRunner.resetTimecodes();
						break;
					case 4:
						if (transcoderRunner != null)
							transcoderRunner.close();
						break;
					case 5:
						if (transcoderRunner != null)
							transcoderRunner.shutdown();
						break;
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.replace(104 - 25, "")+stream.getContextStr()+""+holder.kind+FileChunk.replace(23 * 49, "")+ex.toString());
				}
			}
			delayedHolders.clear();
		}
	}
		
	/**
	 * Forwards merged metadata to the transcoder runner. Like newPacket, resetTimecodePacketizer,
	 * shutdown and close, it queues the event while the stream has no name; once the name is set,
	 * or more than 100 events are queued (the 102nd event after 101 queued ones), it replays the
	 * queue and then delivers the current event.
	 */
	protected void newOnMetadata(AMFPacket metaPacket, long timecode, boolean isRecordedResult)
	{
		boolean deliver = true;
		
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(909 / 160, "")+stream.getContextStr()+Base64.getChars("", 361 / 71));
				}
				// With an empty queue, initialization is left to the delivery step below.
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayPending = false;
			}
			else
			{
				deliver = false;
				addDelayed(new PacketizerDelayHolder(1, metaPacket, timecode, isRecordedResult));
			}
		}
		
		if (deliver)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metaPacket, timecode, isRecordedResult);
		}
	}
	
	/**
	 * Hands a finished packet to every runner that exists, or queues it while delivery is held
	 * back.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean deliver = true;
		
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(2 - 35, "")+stream.getContextStr()+FileChunk.replace(755 / 237, ""));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayPending = false;
			}
			else
			{
				deliver = false;
				addDelayed(new PacketizerDelayHolder(2, packet));
			}
		}
		
		if (deliver)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Propagates a timecode reset to every runner, subject to the same hold-back as packets.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean deliver = true;
		
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(10 - -3, "")+stream.getContextStr()+Base64.getChars("", 23 * 3));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayPending = false;
			}
			else
			{
				deliver = false;
				addDelayed(new PacketizerDelayHolder(3));
			}
		}
		
		if (deliver)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
		
	/**
	 * Starts a new timeline: an explicit flush first publishes pending packets under the old
	 * timing, then pending data, timecodes, the published list, cached metadata and codec configs
	 * are cleared and the runners are told to reset. packetSeq and playSeq keep counting; only
	 * close resets them.
	 */
	public void resetTimecodes()
	{		
		WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(1446 / 243, "")+stream.getContextStr()+Base64.getChars("", 45 * 11));

		// flush before clearing
		checkFlush(0, true);
		
		pendingPackets.clear();
		
		// we'll create a new packet sorter to clear data
		packetSorter = new LiveReceiverPacketSorter();
		
		keyFramePacket = null;
		
		pendingTimecode = -1;
		lastFlushTimecode = -1;
		pendingTime = -1;
		lastFlushRTTimecode = -1;

		lastFlushTime = -1;
		lastDebugTime = -1;
		
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxPacketSeq.set(-1);
		
		trimStreak = 0;
		trimmedRecently = false;
		
		videoSeqState = false;
		videoNalState = false;

		videoCodecID = -1;
		audioCodecID = -1;
		
		baseTimecode = -1;
		firstFlushTime = -1;
	
		packets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfig.set(null);
		
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfig.set(null);
		
		audioNeedsNotify = true;
		videoNeedsNotify = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Bytes still missing from the video packet being assembled, or the caller's gapSize when no
	 * packet is in progress; the data and audio versions below work the same way.
	 */
	public int getVideoMissing(int gapSize)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return gapSize;
	}
	
	public int getDataMissing(int gapSize)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return gapSize;		
	}
	
	public int getAudioMissing(int gapSize)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return gapSize;
	}
	
	/**
	 * Creates the packet only when none is in progress, so later chunks of one message append to
	 * it; 8, 9 and the stream's data type are the RTMP message types.
	 */
	private final void ensureAudioPacket(int required)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, required);	
	}
	
	private final void ensureVideoPacket(int required)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, required);	
	}

	private final void ensureDataPacket(int required)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, required);	
	}
	private boolean forwardOnMetaData = false;
	private boolean replaceDataBuffer = false;

	/**
	 * A packet still present here means the previous message never completed; it is dropped with a
	 * warning.
	 */
	public void startVideoPacket()
	{		
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", -61 - 1)+stream.getContextStr()+FileChunk.replace(21 + 40, ""));	
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video message; once addData reports nothing missing, the packet is
	 * parsed from its FLV video header (frame type in the high nibble of the first byte, codec in
	 * the low nibble, packet type in the second byte), optionally rewritten, recorded as codec
	 * configuration, timestamped, queued and forwarded, and then checkFlush runs. videoPacket is
	 * always cleared after completion, even when processing throws.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		boolean foundTwos = false;
				
		boolean countTimecode = true;
		
		synchronized(videoLock)
		{
			if (firstData)
			{
				foundTwos = true;
				firstData = false;
			}
		}
		// Whichever add method arrives first obtains the license holder for the stream; when it
		// exists and is not valid, this and every later call returns before buffering.
		if (foundTwos)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    boolean foundInvalid = false;
		    String tss = "";
		    if (stream.isTranscodeResult())
		    {
			    BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get("");
			    byte[] exponent = exp.toByteArray();
			    tss += stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(exponent)+Base64.getChars("", 20 - 38);
		        byte[] b = tss.getBytes();
		        // hash the stream signature and compare it with the stream's stored value
		        int v = 2147483647;
		        for(int i=0; i<b.length; i++)
		        {
		       	   v = v + ((v<<1)+(v<<4)+(v<<7) + (v<<8) + (v<<24)) ^ b[i];
		        }
		        int tssv = v & 0x7FFFFFFF;
		        if (tssv == ((MediaStream)stream).getTss())
		        	foundInvalid = true;
		    }	    
		    license = stream.getStreams().addLicense(stream, foundInvalid?8:0);
		    if (license!=null && !license.isValid())
	    	{
	    		String msg = ModuleConnect.getN(145);
				msg = RTMPRequestAdapter.fN(msg);
							   	
				msg = msg.replace(Base64.getChars("", 509 / 98), appInstance.getContextStr()+""+stream.getName());
					    		
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(msg);
			}				    
		}
		if (license!=null && !license.isValid())
			return;
		
		ensureVideoPacket(totalSize);
		
		if (videoPacket.addData(data, offset, length) == 0)
		{		
			try
			{
				timecode += videoDelay;
				
				int videoCodecId = -1;
				int frameType = 0;
				boolean isConfig = false;
				int infoType = 0;
								
				if (totalSize >= 1)
				{
					frameType = videoPacket.getFirstByte();
					videoCodecId = frameType & 0xF;
				}
				if (totalSize >= 2)
				{					
					infoType = videoPacket.getSecondByte();
				}
				// A two-byte message with frame-type bits 0x50 and packet type 0 or 1 is a marker:
				// type 0 starts a span of uncounted video, type 1 ends it. Both markers themselves
				// fall inside the span, so neither is queued.
				if (totalSize == 2 && (frameType & 0x50) == 0x50 && (infoType == 0 || infoType == 1))
				{
					isConfig = true;

					boolean isSeq = infoType==0;
					boolean isNal = infoType==1;
					if (isSeq)
					{
						videoSeqState = true;
						videoNalState = false;
					}
					else if (isNal)
					{
						videoNalState = true;
					}
				}
				if (videoSeqState == true)
				{
					countTimecode = false;
				}
				if (videoNalState == true)
				{
					videoSeqState = false;
				}
								
				// Recorded under the config map's lock to match getVideoCodecId.
				if (videoCodecId != -1)
				{
					synchronized(videoCodecConfigs)
					{
						videoCodecID = videoCodecId;
					}
				}
				
				if (totalSize >= 2 && videoCodecId != -1)
				{
					if (videoCodecId == 7)
					{
						// Taken from the configuration in force at this timecode, or 4 when there
						// is none.
						int nalUnitSize = getNALUnitSizeLength(timecode);
						
						// Only non-config H.264 NALU packets longer than 13 bytes are inspected;
						// the 5-byte FLV header is frame byte, packet type and a 3-byte
						// composition time.
						if (!isConfig && infoType == 1 && totalSize > 13)
						{
							byte[] ba = videoPacket.getData();
							
							int nalUnitSizePos = 5;
								
							int sizeBytes = nalUnitSize;										
							
							// a single length-prefixed unit holding Annex B start codes is rewritten into length-prefixed NAL units
							int nalLen = BufferUtils.byteArrayToInt(ba, nalUnitSizePos, sizeBytes);
							int startCodePos = nalUnitSizePos+sizeBytes;
							// Example with 4-byte lengths: a single unit of 24 bytes holding 00 00
							// 00 01 plus a 10-byte NAL and 00 00 00 01 plus a 6-byte NAL gives
							// totalSize 33; the outer length is dropped (29 bytes) and the start
							// codes at offsets 5 and 19 are overwritten with lengths 10 and 6.
							if (nalLen == totalSize-startCodePos)
							{
								if (ba[startCodePos+0]==0 && ba[startCodePos+1]==0 && ba[startCodePos+2]==0 && ba[startCodePos+3]==1)
								{
									byte[] ba2 = new byte[totalSize-sizeBytes];
									
									System.arraycopy(ba, 0, ba2, 0, 5);	
									System.arraycopy(ba, nalUnitSizePos+sizeBytes, ba2, nalUnitSizePos, totalSize - (nalUnitSizePos+sizeBytes));
					
									videoPacket.setDataBuffer(ba2);
									
									int curPos = 5;
									int lastPos = 5;
									for(int i=curPos+4; i<ba2.length-4; i++)
									{
										if (ba2[i+0] == 0 && ba2[i+1] == 0 && ba2[i+2] == 0 && ba2[i+3] == 1)
										{
											lastPos = i;
											BufferUtils.intToByteArray(lastPos-curPos-4, ba2, curPos, 4);
											i = lastPos;
											curPos = lastPos;
										}
									}
									BufferUtils.intToByteArray(ba2.length-lastPos-4, ba2, lastPos, 4);
								}
							}
							
							int size = videoPacket.getSize();
							
							// Applied only with 4-byte NAL lengths and a non-empty payload; on
							// failure the buffer is left unchanged.
							if (nalUnitSize == 4 && fixNALLen && size > 5)
							{
								try
								{
									byte[] newBuf2 = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixParam);
									videoPacket.setDataBuffer(newBuf2);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.replace(33 * 23, "")+ex.toString());
								}
								size = videoPacket.getSize();
							}
							
							// The frame type found in the NAL units replaces the header's when
							// both are in 1..3 and differ, e.g. header 0x27 with found type 1
							// becomes 0x17; the codec nibble is kept.
							if (fixFrameType && size > 5)
							{
								int foundFrameType = -1;
								
								try
								{
									foundFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalUnitSize);
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 3 * 47)+ex.toString());									
								}
								
								int oldFrameType = FLVUtils.getFrameType(frameType);
								boolean fixChange = oldFrameType != foundFrameType && (oldFrameType >= 1 && (oldFrameType <= 3 && foundFrameType >= 1) ) && foundFrameType <= 3;
								if (fixChange)
								{
									byte[] ba3 = videoPacket.getData();
									frameType = ba3[0] = (byte)((ba3[0]&0x0f) | (foundFrameType<<4));
								}
							}
							
							// Walks the length-prefixed units, noting type 9, SPS and PPS
							// positions, and rebuilds the payload when a type 9 unit has to be
							// added or a key frame lacks SPS or PPS.
							if (rebuildParamSets && size > 5)
							{
								int flvFrameType = FLVUtils.getFrameType(frameType);
								
								List nalUnits = new ArrayList();
								
								int sei_pos, sps_pos, pps_pos, t;
								sei_pos = sps_pos = pps_pos = -1;
				        		t = 5;
								
								class NalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length = 0;
									public NalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}
								
				        		while(true)
				        		{
				        			// Stops when the remaining bytes cannot hold a length field
				        			// and a type byte.
				        			if (t+sizeBytes+1>size)
				        				break;
				        			
				        			int naluLength = BufferUtils.byteArrayToInt(ba, t, sizeBytes);
				        			byte naluType = (byte)(ba[t+sizeBytes] & 0x1F);
				        			
									if (naluType == 9)
										sei_pos = t;
									else if (naluType == 7)
										sps_pos = t;
									else if (naluType == 8)
										pps_pos = t;
									
									nalUnits.add(new NalPtr(ba, t, naluLength+sizeBytes));
																		
									t = t + sizeBytes + naluLength;
									if (t>=size) break;
				        		}

				        		boolean rebuild = false;
				        		
				        		// insert an access unit delimiter when the frame has none
				        		if (sei_pos < 0)
				        		{
				        			// The added unit has length 2, type 9 and a second byte chosen
				        			// by FLV frame type: 0x10 for key frames, 0x50 for type 3,
				        			// 0x30 otherwise; it is placed first.
				        			byte[] synth = new byte[sizeBytes+2];
				        			synth[sizeBytes-1] = 2;
				        			synth[sizeBytes+0] = 9;
				        			synth[sizeBytes+1] = 0x30;
				        			if (flvFrameType == 1)
				        			{
				        				synth[sizeBytes+1] = 0x10;
				        			}
				        			else if (flvFrameType == 3)
				        			{
				        				synth[sizeBytes+1] = 0x50;
				        			}
				        			nalUnits.add(0, new NalPtr(synth, 0, synth.length));
				        			rebuild = true;
				        		}
				        		
				        		// SPS and PPS come from the configuration record in force at this
				        		// timecode and go at positions 1 and 2, after the unit at position
				        		// 0; only the first PPS is used.
				        		if (flvFrameType == 1 && (sps_pos < 0 || pps_pos < 0))
				        		{
				        			AMFPacket vcr = getVideoCodecConfigPacket(timecode);
				        			if (vcr != null)
				        			{
					        			byte[] vcrData = vcr.getData();
				        				if (vcrData != null)
				        				{
				        					int vcrDataSize = vcr.getSize();
				        					if (vcrDataSize > 5)
				        					{
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(vcrData, 5, vcrDataSize - 5);
												if (parts.sps != null && parts.ppss != null)
												{
													if (sps_pos < 0)
													{
														byte[] sps = parts.sps;
														
														byte[] synthSPS = new byte[sps.length + sizeBytes];
														BufferUtils.intToByteArray(sps.length, synthSPS, 0, sizeBytes);
														synthSPS[sizeBytes] = 7;
														System.arraycopy(sps, 0, synthSPS, sizeBytes, sps.length);
									        			nalUnits.add(1, new NalPtr(synthSPS, 0, synthSPS.length));
									        			rebuild = true;
													}
													
													if (pps_pos < 0)
													{
														byte[] pps = (byte[])parts.ppss.get(0);
														
														byte[] synthPPS = new byte[pps.length + sizeBytes];
														BufferUtils.intToByteArray(pps.length, synthPPS, 0, sizeBytes);
														synthPPS[sizeBytes] = 8;
														System.arraycopy(pps, 0, synthPPS, sizeBytes, pps.length);
									        			nalUnits.add(2, new NalPtr(synthPPS, 0, synthPPS.length));
									        			rebuild = true;
													}
												}
				        					}
				        				}
				        			}
				        		}
				        		
				    			// New size is the 5-byte header plus every unit's length prefix
				    			// and body, copied in list order.
				    			if (rebuild)
				    			{
				    				int newSize = 5;
				    				Iterator nali = nalUnits.iterator();
				        			while(nali.hasNext())
				        			{
				        				newSize += ((NalPtr)nali.next()).length;
				        			}
				        			
			    					byte[] data3 = new byte[newSize];
			    					videoPacket.setDataBuffer(data3);
			    					
			    					int pos = 0;
			    					System.arraycopy(ba, 0, data3, pos, 5);
			    					pos += 5;
			    					
			    					nali = nalUnits.iterator();
			    	    			while(nali.hasNext())
			    	    			{
			    	    				NalPtr nal = (NalPtr)nali.next();
			    	        			System.arraycopy(nal.data, nal.offset, data3, pos, nal.length);
			    	        			pos += nal.length;
			    	    			}
				    			}
							}
							
							// SEI messages are extracted only when listeners exist; listeners may
							// change them, and modified messages are written back into the packet.
							if (!stream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages messages = H264SEIMessages.extractSEIMessages(videoPacket, sizeBytes);
								if (messages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, messages);
									if (messages.isModified())
									{
										messages.injectSEIMessages(videoPacket, sizeBytes);
									}
								}
							}
						}
						
						// A type 0 packet that is not a bare marker is a configuration record: it
						// is stored at its timecode and its codec info is reported. The branches
						// for codecs 11, 8 and 10 below do the same.
						if (!isConfig && infoType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);	
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 11)
					{
						if (!isConfig && infoType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);	
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 8)
					{
						if (!isConfig && infoType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);	
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}				
					}
					else if (videoCodecId == 10)
					{
						if (!isConfig && infoType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);	
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}						
					}
					else
					{
						// For a codec without configuration records, a null entry at this timecode
						// makes later lookups return nothing instead of the previous codec's
						// record.
						if (lastVideoConfig.get() != null)
						{
							addVideoCodecConfigPacket(timecode, null);					
						}
						
						if (videoNeedsNotify)
						{
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							videoNeedsNotify = false;
						}
					}
				}
								
				// Delta from the last counted video packet; zero for the first one.
				long aDeltaTC = lastVideoTC == -1 ? 0 : timecode - lastVideoTC;
				
				if (countTimecode)
				{
					packetSeq++;
					lastVideoTC = timecode;
					
					// The maximum follows larger timecodes, and also resets to the current one
					// after more than 10 packets since it was recorded, so it can follow a
					// timeline that jumped back: a maximum of 90000 set at sequence 500 becomes
					// the current timecode at sequence 511.
					if (packetSeq-maxPacketSeq.get() > 10 || timecode > maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxPacketSeq.set(packetSeq);
					}
	
					videoPacket.setTimecodes(aDeltaTC, timecode);
					
					if (timecodeDebug!=null)
					{
		    			long now = System.currentTimeMillis();
		    			if (timecodeDebug.videoCount < 30)
		    			{
		    				timecodeDebug.videoStartTime = now;
		    				timecodeDebug.videoStartTC = timecode;
		    				timecodeDebug.videoCount++;
		    			}
		    			else
		    			{
		    				String f0 = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xff, 2);
		    				String f1 = StringUtils.intToStr(totalSize, 5);
			    			long wait = (timecodeDebug.videoStartTime + (timecode-timecodeDebug.videoStartTC)) - now;
			    			String s = wait+"";
			    			if (wait > 0)
			    				s = " "+wait;
			    			String msg = FileChunk.replace(95 + 76, "")+stream.getContextStr()+Base64.getChars("", 55 * 61)+f0+FileChunk.replace(1029 / 152, "")+f1+FileChunk.replace(17 * 13, "")+timecode+""+aDeltaTC+Base64.getChars("", 795 / 250)+now+""+s;
			    			if (debugEnabled)
			    			{
			    				WMSLoggerFactory.getLogger(null).debug(msg);
			    			}
			    			else
			    			{
			    				WMSLoggerFactory.getLogger(null).info(msg);
			    			}
		    			}
					}			
					if (useSorter)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);			
						pendingPackets.add(videoPacket);
					}
					// Key frames are remembered for flushPackets; the optional log adds the 3-byte
					// composition time to the timecode for H.264.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						keyFramePacket = videoPacket;
						if (logAbsTimecode)
						{
							long atc = videoPacket.getAbsTimecode();
							long otc = atc;
							if (videoCodecId == 7)
							{
								if (totalSize >= 5)
								{
									// add the composition time offset
									atc += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
								}
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.replace(42 - 44, "")+stream.getContextStr()+FileChunk.replace(-7 + 42, "")+otc+FileChunk.replace(301 / 92, "")+atc);
						}
					}
					newPacket(videoPacket);
					// Not an explicit flush, so publishing waits for the flush interval.
					checkFlush(timecode, false);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(49 * 37, "")+stream.getContextStr()+Base64.getChars("", 56 - 61)+ex.toString());
			}
			
			videoPacket = null;
		}
	}

	/**
	 * Builds a codec description from an audio packet and passes it to the stream's codec
	 * listeners: MP3 (2) parses the frame header after the first byte, codec 9 reads a WebM track
	 * from byte 2, AAC (10) decodes the configuration from byte 2, and any other codec reports
	 * only its id. When parsing fails, nothing is reported.
	 */
	public void notifyCodecInfoAudio(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio codecInfo = null;
		
		switch(audioCodecId)
		{
			case 2:
			{
				try
				{
					byte[] acr = audioPacket.getData();
					if (acr.length>1+4)
					{
						byte[] frame = new byte[4];
						MP3HeaderData frameHeader = new MP3HeaderData();
						System.arraycopy(acr, 1, frame, 0, 4);
						int syncWord = MP3BufferedDecoder.syncHeader((byte)0, frame, frameHeader);
						if (syncWord!=0)
						{
							MP3BufferedDecoder.decodeHeader(syncWord, 0, frameHeader);
							int audioChannels = 2;						
							// MPEG channel mode 3 is single channel; every other mode is reported
							// as two channels.
							switch(frameHeader.h_mode)
							{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
							}
							
							codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(frameHeader.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frameHeader));
							codecInfo.setAudioChannels(audioChannels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frameHeader));
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 27 - 5)+stream.getContextStr()+FileChunk.replace(45 + 75, "")+ex.toString());
				}
				
				break;
			}
			case 0x09:
			{
				try
				{
					byte[] tcr = audioPacket.getData();					
					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(tcr, 2, tcr.length-2);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 39 - 43)+stream.getContextStr()+FileChunk.replace(234 / 55, "")+ex.toString());
				}				
				break;
			}
			case 0x0A:
			{
				try
				{
					byte[] configBA = audioPacket.getData();

					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBA, 2);
					if (aacFrame != null)
					{
						// The codec info keeps a copy of the configuration without the 2-byte FLV
						// audio header.
						byte[] configBytes = new byte[configBA.length-2];
						System.arraycopy(configBA, 2, configBytes, 0, configBytes.length);
						
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						codecInfo.setAudioChannels(aacFrame.getChannels());
						codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						codecInfo.setCodecConfig(configBytes);							
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.replace(-42 - 26, "")+stream.getContextStr()+Base64.getChars("", 29 * 59)+ex.toString());
				}				
				break;
			}
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(audioCodecId);
				break;
		}	
		
		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(10 - -8, "")+stream.getContextStr()+FileChunk.replace(38 - 12, "")+ex.toString());
			}
		}		
	}
	
	/**
	 * Builds a video codec description from a configuration packet whose payload starts after the
	 * 5-byte FLV header: H.264 (7) decodes the AVC configuration, 10 and 11 use the MPEG-4 and
	 * MPEG-2 decoders, 8 reads a WebM track, and other codecs report only their id. When decoding
	 * fails, nothing is reported.
	 */
	public void notifyCodecInfoVideo(int videoCodecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo codecInfo = null;
		
		switch(videoCodecId)
		{
			case 0x07:
			{
				try
				{
					byte[] configBytes = videoPacket.getData();
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(configBytes, 5);
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						
						byte[] configBytes2 = new byte[configBytes.length-5];
						System.arraycopy(configBytes, 5, configBytes2, 0, configBytes2.length);
						
						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(configInfo.levelIDC);
						codecInfo.setVideoProfile(configInfo.profileIDC);
						codecInfo.setVideoWidth(configInfo.width);
						codecInfo.setVideoHeight(configInfo.height);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(configBytes2);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 62 + 105)+stream.getContextStr()+Base64.getChars("", 5 + 89)+ex.toString());
				}
				break;
			}
			case 0x0A:
			{
				try
				{
					byte[] configBA = videoPacket.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(configBA, 5, configBA.length-5);
					if (configInfo != null)
					{
						byte[] configBytes = new byte[configBA.length-5];
						System.arraycopy(configBA, 5, configBytes, 0, configBytes.length);
			
						codecInfo = new MediaCodecInfoVideo();
						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.replace(284 / 69, "")+stream.getContextStr()+FileChunk.replace(43 - -7, "")+ex.toString());
				}
				break;
			}
			case 0x0B:
			{
				try
				{
					byte[] configBA = videoPacket.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(configBA, 5, configBA.length-5);
					if (configInfo != null)
					{
						byte[] configBytes = new byte[configBA.length-5];
						System.arraycopy(configBA, 5, configBytes, 0, configBytes.length);
			
						codecInfo = new MediaCodecInfoVideo();
						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(configBytes);	
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.replace(1 + 84, "")+stream.getContextStr()+FileChunk.replace(407 / 104, "")+ex.toString());
				}
			    break;
			}
			case 0x08:
			{
				try
				{
					byte[] configBytes = videoPacket.getData();
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(configBytes, 5, configBytes.length-5);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 127 - 110)+stream.getContextStr()+Base64.getChars("", 37 * 43)+ex.toString());
				}
			    break;
			}
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(videoCodecId);
				break;
		}	
		
		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(42 + 8, "")+stream.getContextStr()+Base64.getChars("", 127 + 57)+ex.toString());
			}
		}
	}

	/**
	 * Drops a data packet left incomplete by the previous message, with a warning.
	 */
	public void startDataPacket()
	{		
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(55 - -32, "")+stream.getContextStr()+Base64.getChars("", -56 - -24));	
			dataPacket = null;
		}
	}
	
	/**
	 * Appends one chunk of a data message; when complete, the AMF list is parsed, skipping a
	 * leading zero byte. A message whose first string matches the metadata handler name is treated
	 * as metadata: it is forwarded only if forwardOnMetaData is on, always merges, and loses that
	 * first entry. A following named entry with an object or mixed array is merged into the cached
	 * metadata, and the merged packet goes to stream listeners and the transcoder runner.
	 */
	public void addDataData(byte[] data, int offset, int length, int totalSize, long timecode)
	{				
		boolean foundTwos = false;
	
		synchronized(videoLock)
		{
			if (firstData)
			{
				foundTwos = true;
				firstData = false;
			}
		}
		if (foundTwos)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    boolean foundInvalid = false;
		    String tss = "";
		    if (stream.isTranscodeResult())
		    {
			    BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get("");
			    byte[] exponent = exp.toByteArray();
			    tss += stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(exponent)+Base64.getChars("", 3 * 21);
		        byte[] b = tss.getBytes();
		        // hash the stream signature and compare it with the stream's stored value
		        int v = 2147483647;
		        for(int i=0; i<b.length; i++)
		        {
		       	   v = v + ((v<<1)+(v<<4)+(v<<7) + (v<<8) + (v<<24)) ^ b[i];
		        }
		        int tssv = v & 0x7FFFFFFF;
		        if (tssv == ((MediaStream)stream).getTss())
		        	foundInvalid = true;
		    }	    
		    license = stream.getStreams().addLicense(stream, foundInvalid?8:0);
		    if (license!=null && !license.isValid())
	    	{
	    		String msg = ModuleConnect.getN(145);
				msg = RTMPRequestAdapter.fN(msg);
							   	
				msg = msg.replace(FileChunk.replace(733 / 221, ""), appInstance.getContextStr()+""+stream.getName());
					    		
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(msg);
			}				    
		}
		if (license!=null && !license.isValid())
			return;
		
		ensureDataPacket(totalSize);
		
		if (dataPacket.addData(data, offset, length) == 0)
		{		
			boolean isMetaData = false;
			boolean addDataPacket = true;
			
			try
			{
				byte[] dataBuffer2 = dataPacket.getData();
				if (dataBuffer2!=null && dataBuffer2.length > 0)
				{
					int dataStart = 0;
					if (dataBuffer2[0] == 0x00)
					{
						dataStart = 1;
					}
	
					AMFDataList dataList = new AMFDataList(dataBuffer2, dataStart, dataBuffer2.length-dataStart);
					if (dataList.size() > 1)
					{
						if (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							String sendHandlerName = dataList.getString(0);
							
							boolean mergeDvrHeader = stream.isMergeOnMetadata();
							
							if (sendHandlerName.equals(FileChunk.replace(14 + 104, "")))
							{
								addDataPacket = forwardOnMetaData;
								isMetaData = true;
								mergeDvrHeader = true;
								dataList.remove(0);
							}
							
							if (dataList.size() > 1)
							{
								if (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.getString(0).equalsIgnoreCase(Base64.getChars("", 66 + 71)) && (dataList.get(1).getType() == AMFData.DATA_TYPE_OBJECT || dataList.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY))
								{
									AMFDataObj amfDataObj0 = new AMFDataObj();
									
									// When merging, keys from the previously cached metadata are
									// copied first so that keys in the new message override them.
									boolean keyFrame = mergeDvrHeader;
									if (keyFrame)
									{
										AMFPacket packet = metadataPacket.get();
										if (packet != null)
										{
											AMFDataList amfPacketList = null;
											try
											{
												amfPacketList = new AMFDataList(packet.getData());
											}
											catch (Exception ex)
											{
												
											}
											
											if (amfPacketList != null)						
											{
												if (amfPacketList.size() > 1)
												{
													if (amfPacketList.get(1).getType() == AMFData.DATA_TYPE_OBJECT)
													{
														AMFDataObj dtmd = (AMFDataObj)amfPacketList.get(1);
														List keys = dtmd.getKeys();
														Iterator i2 = keys.iterator();
														while(i2.hasNext())
														{
															String key = (String)i2.next();
															AMFData ao = dtmd.get(key);
															amfDataObj0.put(key, ao);
														}
													}
													else if (amfPacketList.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
													{
														AMFDataMixedArray dtmd = (AMFDataMixedArray)amfPacketList.get(1);
														List keys = dtmd.getKeys();
														Iterator i2 = keys.iterator();
														while(i2.hasNext())
														{
															String key = (String)i2.next();
															AMFData ao = dtmd.get(key);
															amfDataObj0.put(key, ao);
														}
													}														
												}
											}
										}
									}
										
									if (dataList.get(1).getType() == AMFData.DATA_TYPE_OBJECT)
									{
										AMFDataObj haKeysObj = (AMFDataObj)dataList.get(1);
										List keys = haKeysObj.getKeys();
										Iterator i2 = keys.iterator();
										while(i2.hasNext())
										{
											String key = (String)i2.next();
											AMFData ao = haKeysObj.get(key);
											amfDataObj0.put(key, ao);
										}
									}
									else if (dataList.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										AMFDataMixedArray haKeysObj = (AMFDataMixedArray)dataList.get(1);
										List keys = haKeysObj.getKeys();
										Iterator i2 = keys.iterator();
										while(i2.hasNext())
										{
											String key = (String)i2.next();
											AMFData ao = haKeysObj.get(key);
											amfDataObj0.put(key, ao);
										}
									}
	
									AMFDataList amfDataList = new AMFDataList();
									amfDataList.add(new AMFDataItem(FileChunk.replace(678 / 159, "")));
									amfDataList.add(amfDataObj0);
																		
									byte[] bb = amfDataList.serialize();
									
									// A fresh type 18 packet holds the merged list; it is what
									// later merges and onStreamStart read.
									AMFPacket packet = new AMFPacket(18, 0, bb.length);
									packet.addData(bb, 0, bb.length);
									
									stream.notifyActionOnMetaData(packet);
	
									newOnMetadata(packet, timecode, isMetaData);

									metadataPacket.set(packet);
									
									// With replaceDataBuffer on, the outgoing data packet carries
									// the merged metadata and is forwarded even if
									// forwardOnMetaData is off.
									if (replaceDataBuffer)
									{
										dataPacket.setDataBuffer(bb);
										addDataPacket = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.getChars("", 829 / 180)+ex.toString());
			}
			
			try
			{
				if (addDataPacket)
				{
					// Data packets are always counted, get no delay, do not move maxTimecode, and
					// request an explicit flush so they are published at once.
					long aDeltaTC = lastDataTC == -1 ? 0 : timecode - lastDataTC;
					lastDataTC = timecode;
					packetSeq++;
					
					dataPacket.setTimecodes(aDeltaTC, timecode);
					
					if (useSorter)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);			
						pendingPackets.add(dataPacket);
					}
					newPacket(dataPacket);
					checkFlush(timecode, true);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(18 - -33, "")+stream.getContextStr()+Base64.getChars("", 35 * 61)+ex.toString());
			}
			
			dataPacket = null;
		}		
	}

	/**
	 * FLV audio header with codec 10 in the high nibble.
	 */
	public boolean isAAC(int firstByte)
	{
		return (firstByte & 0xF0) == 0xA0;
	}
	
	/**
	 * FLV video header with codec 7 in the low nibble.
	 */
	public boolean isH264(int firstByte)
	{
		return (firstByte & 0x0F) == 0x07;
	}
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 20 - 5)+stream.getContextStr()+FileChunk.replace(73 + 101, ""));	
			audioPacket = null;
		}		
	}
	
	/**
	 * Appends one chunk of an audio message; when complete, the codec is read from the high
	 * nibble, configuration packets (packet type 0 for codecs 10 and 9) are stored and reported,
	 * and the packet is timestamped, queued, forwarded and offered to checkFlush. Unlike video,
	 * every completed audio packet is counted, configuration packets included.
	 */
	public void addAudioData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		boolean foundTwos = false;
	
		synchronized(videoLock)
		{
			if (firstData)
			{
				foundTwos = true;
				firstData = false;
			}
		}
		if (foundTwos)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		    boolean foundInvalid = false;
		    String tss = "";
		    if (stream.isTranscodeResult())
		    {
			    BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get("");
			    byte[] exponent = exp.toByteArray();
			    tss += stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(exponent)+Base64.getChars("", 22 + 121);
		        byte[] b = tss.getBytes();
		        // hash the stream signature and compare it with the stream's stored value
		        int v = 2147483647;
		        for(int i=0; i<b.length; i++)
		        {
		       	   v = v + ((v<<1)+(v<<4)+(v<<7) + (v<<8) + (v<<24)) ^ b[i];
		        }
		        int tssv = v & 0x7FFFFFFF;
		        if (tssv == ((MediaStream)stream).getTss())
		        	foundInvalid = true;
		    }	    
		    license = stream.getStreams().addLicense(stream, foundInvalid?8:0);
		    if (license!=null && !license.isValid())
	    	{
	    		String msg = ModuleConnect.getN(145);
				msg = RTMPRequestAdapter.fN(msg);
							   	
				msg = msg.replace(FileChunk.replace(31 * 51, ""), appInstance.getContextStr()+""+stream.getName());
					    		
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(msg);
			}				    
		}
		if (license!=null && !license.isValid())
			return;

		ensureAudioPacket(totalSize);
		
		if (audioPacket.addData(data, offset, length) == 0)
		{
			try
			{
				timecode += audioDelay;
				
				boolean countTimecode = true;
				
				int audioCodecId = -1;
				
				if (totalSize >= 1)
					audioCodecId = (audioPacket.getFirstByte() >> 4)&0x0f;
				int infoType = 0;
				if (totalSize >= 2)
					infoType = audioPacket.getSecondByte();

				if (audioCodecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecID = audioCodecId;
					}
				}
				
				if (totalSize >= 2 && audioCodecId != -1)
				{
					if (audioCodecId == 10)
					{
						if (infoType == 0)
						{
							addAudioCodecConfigPacket(timecode, audioPacket);
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioNeedsNotify = false;
						}
					} 
					else if (audioCodecId == 9)
					{
						if (infoType == 0)
						{
							addAudioCodecConfigPacket(timecode, audioPacket);
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioNeedsNotify = false;
						}
					}
					else
					{
						// Codecs without configuration records get a null entry, so lookups stop
						// returning an earlier codec's record.
						if (lastAudioConfig.get() != null)
						{							
							addAudioCodecConfigPacket(timecode, null);
						}
						
						if (audioNeedsNotify)
						{
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioNeedsNotify = false;
						}
					}
				}
				
				long aDeltaTC = lastAudioTC == -1 ? 0 : timecode - lastAudioTC;
				
				if (countTimecode)
				{
					packetSeq++;
					lastAudioTC = timecode;
					
					if (packetSeq-maxPacketSeq.get() > 10 || timecode > maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxPacketSeq.set(packetSeq);
					}
					
					audioPacket.setTimecodes(aDeltaTC, timecode);
	
					if (timecodeDebug!=null)
					{
		    			long now = System.currentTimeMillis();
		    			if (timecodeDebug.audioCount < 30)
		    			{
		    				timecodeDebug.audioStartTime = now;
		    				timecodeDebug.audioStartTC = timecode;
		    				timecodeDebug.audioCount++;
		    			}
		    			else
		    			{
		    				String f0 = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xff, 2);
		    				String f1 = StringUtils.intToStr(totalSize, 5);
			    			long wait = (timecodeDebug.audioStartTime + (timecode-timecodeDebug.audioStartTC)) - now;
			    			String s = wait+"";
			    			if (wait > 0)
			    				s = " "+wait;
			    			String msg = Base64.getChars("", 627 / 125)+stream.getContextStr()+FileChunk.replace(20 + 19, "")+f0+Base64.getChars("", 1190 / 193)+f1+Base64.getChars("", 35 + 4)+timecode+""+aDeltaTC+Base64.getChars("", 45 * 55)+now+""+s;
			    			if (debugEnabled)
			    			{
			    				WMSLoggerFactory.getLogger(null).debug(msg);
			    			}
			    			else
			    			{
			    				WMSLoggerFactory.getLogger(null).info(msg);
			    			}
		    			}
					}
					
					if (useSorter)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);			
						pendingPackets.add(audioPacket);
					}
					newPacket(audioPacket);
					checkFlush(timecode, false);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 29 - 1)+stream.getContextStr()+Base64.getChars("", 84 - 51)+ex.toString());
			}

			audioPacket = null;
		}		
	}
		
	/**
	 * The methods below read the published list from a single get(), so each sees one consistent
	 * snapshot.
	 */
	public int getPacketCount()
	{
		List packetList = packets.get();
		return packetList.size();
	}
	
	public long getLastPacketTC()
	{
		long packetTC = -1;
		List packetList = packets.get();
		int packetSize = packetList.size();
		if (packetSize > 0)
		{
			AMFPacket packet = (AMFPacket)packetList.get(packetSize - 1);
			packetTC = packet.getAbsTimecode();
		}
		return packetTC;
	}
	
	public long getFirstPacketTC()
	{
		long packetTC = -1;
		List packetList = packets.get();
		if (packetList.size() > 0)
		{
			AMFPacket packet = (AMFPacket)packetList.get(0);
			packetTC = packet.getAbsTimecode();
		}		
		return packetTC;
	}
	
	public AMFPacket getLastPacket()
	{
		List packetList = packets.get();
		int packetSize = packetList.size();
		if (packetSize > 0)
		{
			return (AMFPacket)packetList.get(packetSize - 1);
		}
		return null;
	}
	
	/**
	 * Handing out the list marks everything up to the last flush as sent.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return packets.get();
	}
	
    /**
     * Builds the next published list: a copy of the current one, plus whatever the sorter releases
     * (numbered with playSeq) or the pending packets, then trims it, records the flush timecodes,
     * swaps it in, wakes players if configured, and updates timecodeOffset. Example: a first flush
     * at wall time 1000 with pending timecode 0 sets the anchors; a flush at 6100 with pending
     * timecode 5000 yields an offset of 100.
     */
    private final void flushPackets(long timecode, boolean isExplicitFlush, long now)
	{
      	List oldPackets = new ArrayList();
      	oldPackets.addAll(packets.get());   
      	
      	int packetsReceived = 0;
      	      	
		if (useSorter)
		{
			List kpackets = packetSorter.getPackets(now, sorterWindow);
			AMFPacket newKeyFrame = null;
			Iterator i = kpackets.iterator();
			while(i.hasNext())
			{
				AMFPacket kpacket = (AMFPacket)i.next();
				kpacket.setSeq(++playSeq);
				if (FLVUtils.isVideoKeyFrame(kpacket))
				{
					newKeyFrame = kpacket;
				}
				oldPackets.add(kpacket);
				packetsReceived++;
			}
			// Only the newest key frame released in this batch becomes lastKeyFrame.
			if (newKeyFrame != null)
			{
				lastKeyFrame.set(newKeyFrame);
			}
		}
		else
		{
			oldPackets.addAll(pendingPackets);
			packetsReceived = pendingPackets.size();
			pendingPackets.clear();
			if (keyFramePacket != null)
			{
				lastKeyFrame.set(keyFramePacket);
				keyFramePacket = null;
			}
		}
		
		trim(oldPackets);
		
		int packetsRemaining = oldPackets.size();
		
		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;

		// update the packets
		packets.set(oldPackets);

	    if (notifyThreads)
	    {
	    	notifyThreadedNotify();
	    }
		
		long delta = 0;
		
		if (firstFlushTime == -1)
		{
			firstFlushTime = now;
			baseTimecode = pendingTimecode;
		}
		else
		{
			delta = now - firstFlushTime - (pendingTimecode-baseTimecode);
		}
		
		timecodeOffset = delta;
		
		if (timecodeDebug!=null)
		{
			long lastPacketSeq = 0;
			int size = oldPackets.size();
			if (oldPackets.size() > 0)
			{
    			AMFPacket apk = (AMFPacket)oldPackets.get(size-1);
    			lastPacketSeq = apk.getSeq();
			}
			
			long sinceLast = 0;
			if (timecodeDebug.lastFlushTC >=0 )
			{
				sinceLast = now - timecodeDebug.lastFlushTC;
			}
			timecodeDebug.lastFlushTC = now;
			
			String msg = FileChunk.replace(1 - -59, "")+stream.getContextStr()+FileChunk.replace(39 * 57, "")+notifyThreads+FileChunk.replace(53 * 7, "")+packetsReceived+FileChunk.replace(43 + 44, "")+packetsRemaining+Base64.getChars("", 49 - -24)+delta+Base64.getChars("", 361 / 107)+now+""+sinceLast+FileChunk.replace(-27 - -63, "")+lastPacketSeq;
			if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(null).debug(msg);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).info(msg);
			}
		}
	}
    
	/**
	 * Decides whether to publish. For a normal call, pendingTimecode only moves forward, and a
	 * flush happens once stream time or wall time has advanced flushIntervalMs past the last
	 * flush: with 50 ms and a last flush at timecode 1000, timecode 1040 after 30 ms waits and
	 * timecode 1050 flushes. An explicit call flushes at once without moving these anchors.
	 */
	private final void checkFlush(long timecode, boolean isExplicitFlush)
	{		
		boolean needsFlush = isExplicitFlush;
		
		long now = System.currentTimeMillis();

		synchronized(timecodeLock)
		{
			if (needsFlush == false)
			{
				pendingTimecode = timecode > pendingTimecode ? timecode : pendingTimecode;
				// The first call after a reset sets both anchors to the current values, so it does
				// not flush unless the interval is zero.
				lastFlushTimecode = lastFlushTimecode == -1 ? pendingTimecode : lastFlushTimecode;
				pendingTime = now;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? pendingTime : lastFlushRTTimecode;
				
				// flush when either the stream timecode or the real time passed the flush interval
				needsFlush = pendingTimecode >= lastFlushTimecode+flushIntervalMs || pendingTime >= lastFlushRTTimecode+flushIntervalMs;
							
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 37 + 92)+stream.getContextStr()+FileChunk.replace(47 - -18, "")+needsFlush+""+notifyThreads+""+flushIntervalMs+FileChunk.replace(43 * 53, "")+pendingTimecode+""+(lastFlushTimecode+flushIntervalMs)+Base64.getChars("", 61 * 41)+pendingTime+""+(lastFlushRTTimecode+flushIntervalMs));
					
				if (needsFlush)
				{
					lastFlushTimecode = pendingTimecode;
					lastFlushRTTimecode = pendingTime;
				}
			}

			if (needsFlush)
			{
				flushPackets(timecode, isExplicitFlush, now);
			}
		}
	}
	
	/**
	 * Created in init and reused for every wake-up.
	 */
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Adds one wake-up entry and submits the task only if none is running; a running task picks up
	 * the entry before it exits.
	 */
	private final void notifyThreadedNotify()
	{
		boolean doNotify = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted == true)
			{
				doNotify = true;
				threadedNotify.processingCompleted = false;
			}
		}
		if (doNotify)
		{
			threadPool.execute(threadedNotify);			
		}
		if (debugEnabled)
		{
			long now = System.currentTimeMillis();
			long timeDelta = lastDebugTime == -1 ? 0 : now - lastDebugTime;
			lastDebugTime = now;
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 639 / 143)+stream.getContextStr()+FileChunk.replace(41 * 37, "")+packets.get().size()+FileChunk.replace(15 * 35, "")+timeDelta);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}
	
	/**
	 * Drops packets older than the latency window measured back from the last packet's timecode:
	 * with a last timecode of 20000 and maxLatency 8000, packets before 12000 are removed from the
	 * head. After three trims in a row that removed nothing, a deeper pass also clears packets
	 * that sit behind newer ones with older timecodes and enforces the packet-count cap. Codec
	 * config maps are then pruned.
	 */
	public void trim(List<AMFPacket> packetsl)
	{		
		int arraySize = packetsl.size();
		
		if (arraySize == 0)
			return;
				
		AMFPacket packet;
		
		int packetSize = arraySize;

		long maxTC = packetsl.get(packetSize-1).getAbsTimecode();
		
		long limitTC = maxTC - maxLatency;
				
		long packetTC = 0;
		int removeCount = 0;
		
		// Removes only from the head, stopping at the first packet inside the window, even if
		// older packets follow it.
		while (packetSize > 0 && packetsl.get(0).getAbsTimecode() < limitTC)
		{
			packetsl.remove(0);
			packetSize--;
			removeCount++;
		}
		
		if (removeCount == 0)
			trimStreak++;
		else
		{
			trimStreak = 0;
			trimmedRecently = true;
		}

		if (trimStreak >= 3 && packetSize > 0)
		{
			// find the last packet older than the limit and drop everything up to it
			int lastTCIndex = packetSize - 1;
			// Scans back from the end to the last packet older than the limit; that packet and
			// everything before it are removed, and nothing is removed when none is older.
			while (lastTCIndex >= 0)
			{
				packet = packetsl.get(lastTCIndex);
				packetTC = packet.getAbsTimecode();
				if (packetTC >= limitTC)
				{
					lastTCIndex--;
				} else break;
			}
			removeCount = 0;
			for (int i=0; i<=lastTCIndex; i++)
			{
				packetsl.remove(0);
				packetSize--;
				removeCount++;
			}
								
			if (maxPacketsPerSecond > 0)
			{					
				int maxPackets = ((maxPacketsPerSecond*this.maxLatency)/1000);
				if (packetSize > maxPackets)
				{
					while (packetSize > maxPackets)
					{
						packetsl.remove(0);
						packetSize--;
						removeCount++;
					}
				}
			}			
	        trimStreak = 0;
		}
		
		// Keeps at most two configurations older than the first remaining packet: with 12 entries
		// of which 7 are older, the 5 oldest are removed and 7 remain, so any remaining packet
		// still finds the configuration that applied to it.
		if (audioConfigCount > 10)
		{
			try
			{
			
				if (packetsl.size() > 0)
				{
					AMFPacket firstPacket = packetsl.get(0);
					long firstTC = firstPacket.getAbsTimecode();
					int cachePosition = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator i = audioCodecConfigs.keySet().iterator();
						while(i.hasNext())
						{
							Long tcValue = (Long)i.next();
							if (tcValue < firstTC)
							{
								cachePosition++;
							}
							else
							{
								break;
							}
						}
						// keep the two newest configs older than the first packet
						cachePosition = cachePosition - 2;
						for(int x=0; x<cachePosition; x++)
						{
							Long rKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(rKey);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						audioConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception ex) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 116 - 88)+ex.toString());
			}
		}
		
		if (videoConfigCount > 10)
		{
			try
			{
			
				if (packetsl.size() > 0)
				{
					AMFPacket firstPacket = packetsl.get(0);
					long firstTC = firstPacket.getAbsTimecode();
					int cachePosition = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator i = videoCodecConfigs.keySet().iterator();
						while(i.hasNext())
						{
							Long tcValue = (Long)i.next();
							if (tcValue < firstTC)
							{
								cachePosition++;
							}
							else
							{
								break;
							}
						}
						// keep the two newest configs older than the first packet
						cachePosition = cachePosition - 2;
						for(int x=0; x<cachePosition; x++)
						{
							Long rKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(rKey);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						videoConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception ex) 
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(274 / 87, "")+ex.toString());
			}
		}
	}
	public void trim()
	{	
		return;
	}
	
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}
	
	/**
	 * trim uses this both for the time window and for the packet-count cap.
	 */
	public void setMaximumLiveLatency(int maxLatency)
	{
		this.maxLatency = maxLatency;
	}
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	

	/**
	 * Shuts down only the transcoder runner, queued like other runner events while the stream has
	 * no name.
	 */
	public void shutdown()
	{		
		boolean deliver = true;
		
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(55 * 63, "")+stream.getContextStr()+FileChunk.replace(231 / 42, ""));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayPending = false;
			}
			else
			{
				deliver = false;				
				addDelayed(new PacketizerDelayHolder(5));
			}
		}
		
		if (deliver)
		{
			if (transcoderRunner!=null)
				transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Closes the transcoder runner (or queues the close), publishes pending packets with an
	 * explicit flush, then clears the published list, caches, configs and sequence counters so the
	 * receiver starts over.
	 */
	public void close()
	{
		boolean deliver = true;
		
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 61 * 57)+stream.getContextStr()+FileChunk.replace(15 * 55, ""));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayPending = false;
			}
			else
			{
				deliver = false;
				addDelayed(new PacketizerDelayHolder(4));
			}
		}
		
		if (deliver)
		{
			if (transcoderRunner!=null)
				transcoderRunner.close();
		}
		
		checkFlush(0, true);
		packets.set(new ArrayList());
		unusedPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfig.set(null);
		
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfig.set(null);
		
		keyFramePacket = null;
		pendingPackets.clear();
		
		packetSeq = 0;
		playSeq = 0;
		
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		videoSeqState = false;
		videoNalState = false;

		baseTimecode = -1;
		firstFlushTime = -1;
		
		lastFlushTime = -1;
		lastDebugTime = -1;
		
		pendingTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxPacketSeq.set(-1);
		
		trimStreak = 0;
		trimmedRecently = false;
		
		if (timecodeDebug!=null)
		{
			timecodeDebug = new PacketTimecodeDebug();
		}
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	/**
	 * Value computed at the most recent flush; see flushPackets.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the largest last-received timecode, clamped at 0, as a global log value, only when
	 * none is set yet.
	 */
	public void updateLoggingValues()
	{
		long total = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		if (total < 0)
			total = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.getChars("", 542 / 127)))
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 8 - 48), new Long(total));
		}
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}
		
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the configuration stored at exactly this timecode, else the latest one before it,
	 * else the earliest one; with keys 0, 5000 and 9000, timecode 7000 gets the 5000 entry and -10
	 * gets the 0 entry. The result is null when the map is empty or the chosen entry is a null
	 * marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
    	Long searchTC1 = new Long(timecode);
    	AMFPacket aacr = null;
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
   		        SortedMap valueTailMap = audioCodecConfigs.tailMap(searchTC1);
   		        boolean foundIt = false;
		        if (valueTailMap.size() > 0)
		        {
		        	Long long1 = (Long)valueTailMap.firstKey();
			        if (long1.longValue() == timecode)
			        {
			        	foundIt = true;
			        	aacr = (AMFPacket)valueTailMap.get(long1);
			        }
		        }
		        if (!foundIt)
		        {
		        	SortedMap tm = audioCodecConfigs.headMap(searchTC1);
		        	if (tm.size() > 0)
		        	{
		        		aacr = (AMFPacket)tm.get(tm.lastKey());
		        	}
		        	else
		        	{
		        		aacr = audioCodecConfigs.get(audioCodecConfigs.firstKey());
		        	}
		        }
			}
   		}
   		
   		return aacr;
	}
	
	/**
	 * A second configuration at the same timecode replaces the first.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket aacr)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), aacr);
			lastAudioConfig.set(aacr);
			audioConfigCount = audioCodecConfigs.size();
		}
	}
	
    /**
     * Length-field size for NAL units at this timecode, read from the AVC configuration in force;
     * 4 when there is no decodable configuration.
     */
    public int getNALUnitSizeLength(long timecode)
    {
        int NAL_UNIT_LEN = 4;

        AMFPacket vacr = this.getVideoCodecConfigPacket(timecode);
        if (vacr != null)
        {	
        	byte[] vacrData = vacr.getData();
        	int vacrSize = vacr.getSize();
	        if (vacrData != null && vacrSize > 5)
	        {
	        	H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(vacrData, 5);
	        	if (configInfo != null)
	        	{
	        		NAL_UNIT_LEN = configInfo.nalUnitLen;
	        	}
	        }
        }
        return NAL_UNIT_LEN;
    }
    
	/**
	 * Same lookup rules as getAudioCodecConfigPacket.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
    	Long searchTC1 = new Long(timecode);
    	AMFPacket vacr = null;
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
   		        SortedMap valueTailMap = videoCodecConfigs.tailMap(searchTC1);
		        boolean foundIt = false;
		        if (valueTailMap.size() > 0)
		        {
		        	Long long1 = (Long)valueTailMap.firstKey();
			        if (long1.longValue() == timecode)
			        {
			        	foundIt = true;
			        	vacr = (AMFPacket)valueTailMap.get(long1);
		        	}
		        }
		        if (!foundIt)
		        {
		        	SortedMap tm = videoCodecConfigs.headMap(searchTC1);
		        	if (tm.size() > 0)
		        	{
		        		vacr = (AMFPacket)tm.get(tm.lastKey());
		        	}
		        	else
		        	{
		        		vacr =videoCodecConfigs.get(videoCodecConfigs.firstKey());
		        	}
		        }
			}
   		}
   		
   		return vacr;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket vacr)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), vacr);
			lastVideoConfig.set(vacr);
			videoConfigCount = videoCodecConfigs.size();
		}
	}
	
	/**
	 * Appends the merged metadata packet, if any, to the caller's list.
	 */
	public void onStreamStart(List packets, long timecode)
	{
		AMFPacket metaDataPacket = metadataPacket.get();
		if (metaDataPacket != null)
		{
			packets.add(metaDataPacket);
		}
	}

	/**
	 * Publishes pending packets immediately; with the sorter on, pendingPackets is never filled,
	 * so this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			checkFlush(0, true);
	}

	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return this.videoCodecID;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return this.audioCodecID;
		}
	}


	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecID = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecID = audioCodecId;
		}
	}
	
	/**
	 * Ready means the newest published audio and/or video packets include a non-config packet of
	 * at least two bytes, the codec id is known, and for AAC audio or H.264 video at least one
	 * configuration is stored. Reading through getPlayPackets also updates the last-sent
	 * timecodes.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean isReady = true;

		AMFPacket aap = null;
		AMFPacket vap = null;
		List packets = getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			AMFPacket packet = null;
			// Scans newest first and stops once a media packet of each type has been found.
			for(int i=packets.size()-1; i>=0; i--)
			{
				packet = (AMFPacket)packets.get(i);
				int packetType = packet.getType();
				switch(packetType)
				{
				case 8:
					if (aap == null)
						if (packet.getSize() >= 2)
							if (!FLVUtils.isAudioCodecConfig(packet))
								aap = packet;
					break;
				case 9:
					if (vap == null)
						if (packet.getSize() >= 2)
							if (!FLVUtils.isVideoCodecConfig(packet))
								vap = packet;
					break;
				}
				if (vap!=null && aap!=null)
					break;
			}
		}
		
		if (checkAudio)
		{
			int audioCodecId = this.getAudioCodecId();
			if (audioCodecId != -1)
			{
				switch(audioCodecId)
				{
				case 10:
					{
						int acrSize = 0;
						synchronized(audioCodecConfigs) 
						{
							acrSize = audioCodecConfigs.size();
						}
						if (acrSize <= 0)
							isReady = false;
						break;
					}
				}
			}
			else isReady = false;
			
			if (aap == null)
				isReady = false;
		}

		if (checkVideo)
		{
			int videoCodecId = this.getVideoCodecId();
			if (videoCodecId != -1)
			{
				switch(videoCodecId)
				{
				case 7:
					{
						int vacrSize = 0;
						synchronized(videoCodecConfigs) 
						{
							vacrSize = videoCodecConfigs.size();
						}
						if (vacrSize <= 0)
							isReady = false;
						
						break;
					}
				}
			}
			else isReady = false;
			
			if (vap == null)
				isReady = false;
		}
		
		return isReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return this.maxPacketsPerSecond;
	}
	
	/**
	 * Zero turns off the packet-count cap in trim.
	 */
	public void setMaximumPacketsPerSecond(int packetsPerSecond)
	{
		this.maxPacketsPerSecond = packetsPerSecond;
	}
}
