package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of all media streams: holds the stream state, the packet counters of the publish side,
 * the play side (an IMediaStreamPlay) and the status messages sent to the player.
 */
public abstract class MediaStream extends MediaStreamBase implements IMediaStream
{
	/**
	 * Guards the timecode and size counters (audioTC through dataSize); other fields are not read
	 * or written under it.
	 */
	protected Object lock = new Object();
	protected MediaStreamMap streams = null;
	protected WMSProperties properties = new WMSProperties();
	protected IMediaStreamPlay player = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	protected String name = null;
	protected String ext = "";
	protected String queryStr = "";
	protected String streamType = null;
	protected int src = 0;

	protected boolean isOpen = false;
	protected boolean isPlay = false;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlaying = false;
	protected boolean isMediaCasterPlay = true;
	protected boolean isTranscodeResult = false;
	protected boolean mergeOnMetadata = true;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected boolean sendDirectMessages = false;
	protected int receiveVideoFPS = -1;
	protected int bufferTime = 0;
	protected FastPlaySettings fastPlaySettings = null;
	protected int tss = 0;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	protected int dataType = 18;
	protected int headerSize = 0;
	/**
	 * Both ids start at -1. isPublishStreamReady counts any id of 0 or above as received.
	 */
	protected int publishAudioCodecId = -1;
	protected int publishVideoCodecId = -1;

	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;

	/**
	 * Copy-on-write, so a listener can add or remove listeners during a notify loop without a
	 * ConcurrentModificationException; each loop walks a snapshot.
	 */
	protected List<IMediaStreamActionNotify> clientListeners = new CopyOnWriteArrayList<IMediaStreamActionNotify>();
	protected IMediaStreamCallback onStatusCallback = null;
	protected IMediaStreamCallback onPlayStatusCallback = null;

	/**
	 * streamType must already be set, since it selects the play class. If no play class is found
	 * or it fails to load, player stays null and every play-side call below becomes a no-op.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		// Merges into the existing set: keys that are already present keep their values unless the
		// argument overwrites them.
		if (properties != null)
			this.properties.putAll(properties);

		IVHost vhost = streams == null ? null : streams.getVHost();
		StreamItem streamItem = (vhost == null || streamType == null) ? null : vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem != null && streamItem.getPlayClass() != null)
		{
			try
			{
				player = (IMediaStreamPlay)Class.forName(streamItem.getPlayClass()).newInstance();
				player.init(this, streams);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("play class " + streamItem.getPlayClass() + ": " + e.toString());
				// Cleared so a player that failed init is never called.
				player = null;
			}
		}
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		// With context "app/inst" and name "cam1" this gives "app/inst/cam1". Without an app
		// instance it gives just the name.
		return (appInstance == null ? "" : appInstance.getContextStr() + "/") + name;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Only non-play streams are entered in the name map. The old name is cleared before the new
	 * one is set, so a rename does not leave this stream listed under both names.
	 */
	public void setName(String name)
	{
		if (streams != null && this.name != null && !isPlay)
			streams.clearStreamName(this.name, this);
		this.name = name;
		if (streams != null && name != null && !isPlay)
			streams.setStreamName(this, name);
	}

	/**
	 * Changes the name without touching the name map, so the map keeps listing any previous name.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	/**
	 * This overload never touches the name map. A null ext or queryStr keeps the current value
	 * here, but the player still receives the null.
	 */
	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		this.name = name;
		if (ext != null)
			this.ext = ext;
		if (queryStr != null)
			this.queryStr = queryStr;
		if (player != null)
			player.setName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Leaves this stream's own name unchanged; only the player acts. stopName below behaves the
	 * same way.
	 */
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public int getTss()
	{
		return tss;
	}

	public void setTss(int tss)
	{
		this.tss = tss;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isSendDirectMessages()
	{
		return sendDirectMessages;
	}

	public void setSendDirectMessages(boolean sendDirectMessages)
	{
		this.sendDirectMessages = sendDirectMessages;
	}

	/**
	 * flush is empty here, so this does something only in subclasses that override flush.
	 */
	public void processSendDirectMessages()
	{
		if (sendDirectMessages)
			flush();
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

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public String getDvrRecorderList()
	{
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		return appInstance == null ? null : appInstance.getDvrRecorderList();
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// The lookup uses this stream's current name together with the packetizer name.
		return streams == null ? null : streams.getLiveStreamPacketizer(name, packetizerName, false);
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName)
	{
		// The map is a plain HashMap; every access goes through its own monitor, and dvrRecorders
		// follows the same pattern.
		synchronized (liveStreamTranscoders)
		{
			return liveStreamTranscoders.get(transcoderName);
		}
	}

	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.put(transcoderName, liveStreamTranscoder);
		}
	}

	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized (dvrRecorders)
		{
			dvrRecorders.put(recorderName, dvrRecorder);
		}
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public long getAudioTC()
	{
		synchronized (lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		setAudioTC(audioTC, true);
	}

	/**
	 * When isAbsolute is false the value is added as a delta: audioTC 1000 plus 40 gives 1040. The
	 * video and data setters work the same way.
	 */
	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		synchronized (lock)
		{
			this.audioTC = isAbsolute ? audioTC : this.audioTC + audioTC;
		}
	}

	public long getVideoTC()
	{
		synchronized (lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long videoTC)
	{
		setVideoTC(videoTC, true);
	}

	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		synchronized (lock)
		{
			this.videoTC = isAbsolute ? videoTC : this.videoTC + videoTC;
		}
	}

	public long getDataTC()
	{
		synchronized (lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long dataTC)
	{
		setDataTC(dataTC, true);
	}

	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		synchronized (lock)
		{
			this.dataTC = isAbsolute ? dataTC : this.dataTC + dataTC;
		}
	}

	public int getAudioSize()
	{
		synchronized (lock)
		{
			return audioSize;
		}
	}

	public void setAudioSize(int audioSize)
	{
		synchronized (lock)
		{
			this.audioSize = audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized (lock)
		{
			return videoSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized (lock)
		{
			this.videoSize = videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized (lock)
		{
			return dataSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized (lock)
		{
			this.dataSize = dataSize;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public abstract void addAudioData(byte[] data, int offset, int size);
	public abstract void addVideoData(byte[] data, int offset, int size);
	public abstract void addDataData(byte[] data, int offset, int size);
	public abstract int getAudioMissing();
	public abstract int getVideoMissing();
	public abstract int getDataMissing();

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		this.publishAudioCodecId = audioCodecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		this.publishVideoCodecId = videoCodecId;
	}

	/**
	 * Example: with requireAudio true and an audio id of -1 this returns false. A flag that is
	 * false skips the check for that kind.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		return (!requireAudio || getPublishAudioCodecId() >= 0) && (!requireVideo || getPublishVideoCodecId() >= 0);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public void publish()
	{
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	/**
	 * Zeroes only the counters; the codec ids, name and flags are kept.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			audioTC = 0;
			videoTC = 0;
			dataTC = 0;
			audioSize = 0;
			videoSize = 0;
			dataSize = 0;
		}
	}

	/**
	 * Both flags are cleared even when there is no player.
	 */
	public void close()
	{
		if (player != null)
			player.close();
		isOpen = false;
		isPlaying = false;
	}

	/**
	 * Closes before player.shutdown, so the player always sees close first. Clearing the listeners
	 * means no notification reaches them after this.
	 */
	public void shutdown()
	{
		if (isOpen)
			close();
		if (player != null)
			player.shutdown();
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();
		}
		synchronized (dvrRecorders)
		{
			dvrRecorders.clear();
		}
		clientListeners.clear();
	}

	/**
	 * Returns a new empty list on every call; subclasses that hold packets override it.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public double length()
	{
		return player == null ? 0 : player.length();
	}

	public long size()
	{
		return player == null ? 0 : player.size();
	}

	/**
	 * Index 0 is read access and index 1 is write access. A client that is not a Client is granted
	 * both.
	 */
	public boolean[] getAccess(IClient client, String name)
	{
		boolean[] access = new boolean[]{true, true};
		if (client instanceof Client)
		{
			access[0] = testAccess(((Client)client).getStreamReadAccess(), name);
			access[1] = testAccess(((Client)client).getStreamWriteAccess(), name);
		}
		return access;
	}

	/**
	 * A null or blank list allows every name. Otherwise it is a comma-separated list of prefixes
	 * with blank entries skipped: "live/,vod/" allows "live/cam1" but rejects "test". A null name
	 * is rejected when the list is non-empty.
	 */
	private final boolean testAccess(String access, String name)
	{
		if (access == null || access.trim().length() == 0)
			return true;
		for (String prefix : access.split(","))
		{
			prefix = prefix.trim();
			if (prefix.length() > 0 && name != null && name.startsWith(prefix))
				return true;
		}
		return false;
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client instanceof Client ? ((Client)client).getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client instanceof Client ? ((Client)client).getRespAMFVideoObj(this) : null;
	}

	public AMFObj getRespAMFDataObj()
	{
		return client instanceof Client ? ((Client)client).getRespAMFDataObj(this) : null;
	}

	/**
	 * A null details value is sent as an empty string. The message tags the stream with src.
	 */
	protected ResponseFunction statusResponse(String details, boolean isDataMessage)
	{
		ResponseFunction response = new ResponseFunction(client, getRespAMFDataObj());
		if (isDataMessage)
		{
			response.createSeekMessage("");
			response.setType(18);
		}
		else
			response.createDefaultMessage("", 0.0);
		response.setSrc(src);
		AMFDataObj info = new AMFDataObj();
		info.put("", new AMFDataItem(details == null ? "" : details));
		response.addBody(info);
		return response;
	}

	/**
	 * Returns the bytes written, or 0 when there is no output or the client is not a Client.
	 */
	protected int writeStatus(OutputStream out, long timecode, String details, boolean isDataMessage)
	{
		if (out == null || !(client instanceof Client))
			return 0;
		ResponseFunction response = statusResponse(details, isDataMessage);
		response.setTimecode(timecode);
		return response.write(out, true, ((Client)client).getSendChunkSize());
	}

	/**
	 * Adds the message to the client's queue instead of writing it. Always returns 0, and does
	 * nothing when the client is missing or disconnected.
	 */
	protected int queueStatus(String details)
	{
		if (client == null || !client.isConnected())
			return 0;
		client.getRespFunctions().add(statusResponse(details, false));
		return 0;
	}

	/**
	 * Start carries the stream name and stop carries empty details. The result is an empty array
	 * when the client is not a Client.
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeStatus(out, 0, isStart ? name : null, true);
		return out.toByteArray();
	}

	public int sendPlayStart(OutputStream out, String name, boolean isReset, long timecode, List<Integer> seekTypes)
	{
		return sendPlayStart(out, name, isReset, false, timecode, seekTypes);
	}

	/**
	 * Order is control bytes (skipped on a switch), then an optional reset status, then a status
	 * and a data message. The return value is the total bytes written.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean isReset, boolean isSwitch, long timecode, List<Integer> seekTypes)
	{
		int len = 0;
		if (!isSwitch)
			len += sendControlBytes(0, out);
		if (isReset)
			len += sendPlayReset(out, name);
		len += writeStatus(out, timecode, name, false);
		len += writeStatus(out, timecode, name, true);
		return len;
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		return writeStatus(out, timecode, name, false);
	}

	public int sendPlayStop(long timecode, String name)
	{
		return queueStatus(name);
	}

	public int sendPlayReset(OutputStream out, String name)
	{
		return writeStatus(out, 0, name, false);
	}

	public int sendPlaySeek(OutputStream out, long location, long timecode, String name, List<Integer> seekTypes)
	{
		return writeStatus(out, timecode, name, false);
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes)
	{
		return writeStatus(out, timecode, name, false);
	}

	public int sendPauseNotify(long timecode, String name)
	{
		return queueStatus(name);
	}

	public int sendPlayStatus(OutputStream out, long timecode, int statusType, double bytes, double duration)
	{
		return writeStatus(out, timecode, String.valueOf(statusType), true);
	}

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		return writeStatus(out, timecode, name, false);
	}

	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstTimecode)
	{
		// A live start always includes the reset status.
		return sendPlayStart(out, name, true, timecode, null);
	}

	public int sendLivePlaySwitch(OutputStream out, String name, long timecode)
	{
		// A live switch skips both the control bytes and the reset.
		return sendPlayStart(out, name, false, true, timecode, null);
	}

	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		return writeStatus(out, timecode, name, false);
	}

	public int sendStreamNotFound(String name)
	{
		return queueStatus(name);
	}

	/**
	 * Builds a fixed 18-byte message with the event type big-endian in bytes 12-13 and src
	 * big-endian in bytes 14-17; src 1 gives 0,0,0,1. Returns 18, or 0 on a null stream or a write
	 * failure.
	 */
	public int sendControlBytes(int eventType, OutputStream out)
	{
		if (out == null)
			return 0;
		byte[] msg = new byte[18];
		msg[0] = 0x02;
		msg[6] = 6;
		msg[7] = 4;
		msg[12] = (byte)((eventType >> 8) & 0xff);
		msg[13] = (byte)(eventType & 0xff);
		msg[14] = (byte)((src >> 24) & 0xff);
		msg[15] = (byte)((src >> 16) & 0xff);
		msg[16] = (byte)((src >> 8) & 0xff);
		msg[17] = (byte)(src & 0xff);
		try
		{
			out.write(msg);
		}
		catch (Exception e)
		{
			return 0;
		}
		return msg.length;
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params == null || params.size() == 0)
			return;
		// More than three parameters goes to onStatus, otherwise to onPlayStatus; four parameters
		// reaches onStatus. Null or empty parameters are ignored.
		IMediaStreamCallback callback = params.size() > 3 ? onStatusCallback : onPlayStatusCallback;
		if (callback != null)
			callback.onCallback(this, function, params);
	}

	/**
	 * Each callback has a single slot, so registering again replaces the previous callback.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		this.onStatusCallback = callback;
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		this.onPlayStatusCallback = callback;
	}

	public void incrementMediaInBytes(long bytes)
	{
		mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public File getStreamFileForRead()
	{
		// Needs streams, its app instance and a file mapper; a null anywhere in that chain throws.
		// The two methods below depend on the same chain.
		return streams.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String name, String ext, String queryStr)
	{
		return streams.getAppInstance().getStreamFileMapper().streamToFileForRead(this, name, ext, queryStr);
	}

	public File getStreamFileForWrite()
	{
		return streams.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public void updateLoggingValues()
	{
		// Only play streams forward logging values to the player.
		if (isPlay && player != null)
			player.updateLoggingValues();
	}

	public void updateLoggingDuration()
	{
		// Converts milliseconds to seconds: 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue("", new Double(elapsedTime.getTime() / 1000.0));
	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue("");
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public void addClientListener(IMediaStreamActionNotify listener)
	{
		clientListeners.add(listener);
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		clientListeners.remove(listener);
	}

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onPlay(this, name, playStart, playLen, playReset);
	}

	public void notifyActionPause(boolean isPause, long location)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onPause(this, isPause, location, false);
	}

	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onPause(this, isPause, location, true);
	}

	public void notifyActionSeek(double location)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onSeek(this, location);
	}

	public void notifyActionStop()
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onStop(this);
	}

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onPublish(this, name, isRecord, isAppend);
	}

	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onUnPublish(this, name, isRecord, isAppend);
	}

	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onMetaData(this, metaDataPacket);
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onCodecInfoAudio(this, codecInfoAudio);
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onCodecInfoVideo(this, codecInfoVideo);
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		// Counts every listener, so any registered listener makes this return false, whether or
		// not it handles SEI data.
		return clientListeners.isEmpty();
	}

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages messages)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
			listener.onVideoH264Packet(this, packet, messages);
	}
}
