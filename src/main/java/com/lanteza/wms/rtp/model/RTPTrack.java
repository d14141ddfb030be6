/*
 * Holds the state of one media track of an RTP or RTSP stream: its codec details taken from
 * session-description attributes, its local and remote ports or interleave channels, and the
 * handlers that move packets in and out. announce picks a depacketizer name. setup parses the
 * client transport and then either creates the depacketizer when publishing or prepares the output
 * path when playing. record or play then call bind, which opens the RTP and RTCP sockets. Incoming
 * packets reach the depacketizer through the two inner handlers, and outgoing packets leave
 * through sendRTPMessage and sendRCTPMessage. Many accessors lock on the owning stream's lock, so
 * setStream must be called before them, while the out port numbers use this object's own monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	public static final int SAMPLES_PERFRAME = 1024;

	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	private String trackId = FileChunk.replace(1494 / 236, "sicge|b");
	private RTPStream stream = null;

	private Map<String, String> trackInfo = new HashMap<String, String>();

	/**
	 * Track type as read by the accessors below: isStreamTrack tests for 0, isAudio for 8 and
	 * isVideo for 9.
	 */
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Both handlers are inner classes tied to this track and exist from construction. bind
	 * installs them on the UDP ports, and attachToWMSSession registers them on interleave
	 * channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Assigned only by setup in publish mode. While it is null, the handlers still count incoming
	 * packets but hand them to nothing.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";

	private String announceData = "";
	
	/**
	 * When true, RTP and RTCP travel over the RTSP connection itself. bind then opens no sockets,
	 * and the out port fields hold channel numbers instead of UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup turns on interleaving by itself in play mode. getTransportStr then
	 * reports the channels the stream allocated.
	 */
	private boolean autoInterleave = false;

	/**
	 * Raw codec configuration. setCodecConfig also splits it into sps and pps for H.264, while
	 * extractCodecConfigFromTrackInfo fills all three fields directly.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;

	/**
	 * Starts true, and setup recomputes it when publishing over RTSP.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;

	private long ssrc = 0;
	private int maxPacketSize = 1438;

	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;

	/**
	 * True means the next send failure on that channel gets logged. A failure logs once and clears
	 * the flag, and bind sets it again.
	 */
	private boolean rtpSendErrorReported = true;
	private boolean rtcpSendErrorReported = true;

	/**
	 * Created lazily by bind and reused across later binds until unbind or clearPorts drops them.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;

	/**
	 * Destination UDP ports, or channel numbers when interleaved. They stay -1 until setup parses
	 * a transport or auto-interleave assigns them.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * Local receive ports, normally acquired as a pair from the RTP context with RTCP on the next
	 * number, and handed back by unbind.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;

	private int rtpTTL = 63;
	private int rtcpTTL = 63;

	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * Cleared by setup when the transport gives only one port or channel. It gates the RTCP socket
	 * and the RTCP part of the transport reply.
	 */
	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	/**
	 * Set in play mode when the stream's preset RTPDestination matches the requested multicast
	 * mode. bind then opens nothing, and getTransportStr reports the destination's addressing.
	 */
	private boolean usesRTPDestination = false;
	private String rtspSetupURL = null;

	/**
	 * Cached after the first successful build; see getRTPOutAddress.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;
	
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		// Each track draws its own SSRC from the shared generator. getTransportStr derives the
		// play-mode session id from it.
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * A track-level value overrides the stream's. Leaving it null, or setting it back to null,
	 * inherits the stream value.
	 */
	public String getOutHost()
	{
		String outHost = this.outHost;
		
		if (outHost == null)
			outHost = stream.getOutHost();
		
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Track-level host, usually filled by extractCodecConfigFromTrackInfo from connection data,
	 * with the stream's host as the fallback.
	 */
	public String getHost()
	{
		String host = this.host;
		
		if (host == null)
			host = stream.getHost();
		
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean isStreamTrack()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = trackType == 0;
		}
		return result;
	}

	public boolean isAudio()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = trackType == 8;
		}
		return result;
	}

	public boolean isVideo()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = trackType == 9;
		}
		return result;
	}
	
	public int getTrackType()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = trackType;
		}
		return result;
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Copies the keys while holding the lock, so callers can iterate the result while other
	 * threads add track info.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			list.addAll(trackInfo.keySet());
		}
		return list;
	}

	public void addTrackInfo(String key, String val)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, val);
		}
	}

	public String getTrackInfo(String key)
	{
		String val = null;
		synchronized(stream.getStreamLock())
		{
			val = trackInfo.get(key);
		}
		return val;
	}

	/**
	 * Returns -1 until the stream has a media stream.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishVideoCodecId();
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishAudioCodecId();
		return codecId;
	}

	/**
	 * Parses codecConfig using the codec id of the published video. Callers already hold the
	 * stream lock, which is fine because Java monitors are reentrant. Non-video tracks, or a
	 * missing or unparseable config, leave all four dimensions unchanged.
	 */
	private final void updateFrameDimensions()
	{
		if (isVideo() && codecConfig != null)
		{
			ICodecConfigInfoVideo ccinfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if (ccinfo != null)
			{
				synchronized(stream.getStreamLock())
				{
					frameWidth = ccinfo.getFrameWidth();
					frameHeight = ccinfo.getFrameHeight();
					displayWidth = ccinfo.getDisplayWidth();
					displayHeight = ccinfo.getDisplayHeight();
				}
			}
		}
	}

	/**
	 * Fills the dimensions lazily from the codec config while the display width is not yet
	 * positive, then falls back to the frame width. For example, a config giving frame width 1920
	 * and display width 0 returns 1920.
	 */
	public int getDisplayWidth()
	{
		int width = 0;
		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
			{
				updateFrameDimensions();
			}
			
			if (displayWidth > 0)
				width = displayWidth;
			else
				width = frameWidth;
		}
		
		return width;
	}

	/**
	 * Uses the same lazy fill as the display getters. It returns 0 when there is no config and
	 * nothing was set.
	 */
	public int getFrameWidth()
	{
		int width = 0;
		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
			{
				updateFrameDimensions();
			}
	
			width = frameWidth;
		}
		return width;
	}

	public void setFrameWidth(int width)
	{
		synchronized(stream.getStreamLock())
		{
			frameWidth = width;
		}
	}

	public void setDisplayWidth(int width)
	{
		synchronized(stream.getStreamLock())
		{
			displayWidth = width;
		}
	}

	public int getDisplayHeight()
	{
		int height = 0;
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
			{
				updateFrameDimensions();
			}
			
			if (displayHeight > 0)
				height = displayHeight;
			else
				height = frameHeight;
		}
		
		return height;
	}

	public int getFrameHeight()
	{
		int height = 0;
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
			{
				updateFrameDimensions();
			}
	
			height = frameHeight;
		}
		return height;
	}

	public void setDisplayHeight(int height)
	{
		synchronized(stream.getStreamLock())
		{
			displayHeight = height;
		}
	}

	public void setFrameHeight(int height)
	{
		synchronized(stream.getStreamLock())
		{
			frameHeight = height;
		}
	}

	public boolean isCodecConfig()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = (codecConfig != null);
		}
		return result;
	}

	public byte[] getSPS()
	{
		byte[] result = null;
		synchronized(stream.getStreamLock())
		{
			result = sps;
		}
		return result;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> result = null;
		synchronized(stream.getStreamLock())
		{
			result = pps;
		}
		return result;
	}

	public byte[] getCodecConfig()
	{
		byte[] result = null;
		synchronized(stream.getStreamLock())
		{
			result = codecConfig;
		}
		return result;
	}

	/**
	 * Replacing the config always clears sps and pps first, then fills them again only if the
	 * bytes split as AVCC. Audio or malformed config leaves both null, and passing null clears all
	 * three fields.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;

			this.pps = null;
			this.sps = null;
			
			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					this.pps = parts.ppss;
					this.sps = parts.sps;				
				}
			}			
		}
	}

	/**
	 * Hex-decodes one track-info value, returning null when that value is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String configHexStr = getTrackInfo(FileChunk.replace(-56 - 55, ""));
		if (configHexStr != null)
			configBytes = BufferUtils.decodeHexString(configHexStr);
		return configBytes;
	}
	
	/**
	 * Returns null when the value is absent, when the stream ignores profile-level-id, or when
	 * decoding throws; the exception is swallowed.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileBytes = null;
		String profileStr = getTrackInfo(Base64.getChars("", 3 * 25));
		
		// only use the profile level id when the stream does not ignore it
		boolean rtpIgnoreProfileLevelId = false;
		RTPStream stream = getStream();
		if (stream != null)
			rtpIgnoreProfileLevelId = stream.isRTPIgnoreProfileLevelId();
		
		if (!rtpIgnoreProfileLevelId)
		{
			if (profileStr != null)
			{
				try {
					profileStr = profileStr.replace("", "");
					profileStr = profileStr.replace("", "");
					profileBytes = BufferUtils.decodeHexString(profileStr);
				}
				catch (Exception e) {
				}
			}
		}
		return profileBytes;
	}

	/**
	 * Builds the codec configuration and the connection host from the track info. Video uses
	 * Base64 parameter sets, and audio uses a Base64 or hex config. It then reads connection data
	 * for the host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] videoConfigBytes = null;
		byte[] videoSPS = null;
		List<byte[]> videoPPS = null;
		
		if (isVideo())
		{
			if (videoConfigBytes == null)
			{
				String videoSPropStr = getTrackInfo(Base64.getChars("", -10 - -56));
				if (videoSPropStr != null)
				{
					String[] arr = videoSPropStr.split(FileChunk.replace(59 * 33, ""));

					int ppsCount = 0;
					for(int i=0;i<arr.length;i++)
					{
						if (arr[i].trim().length() <= 0)
							continue;

						// Blank parts and parts that fail to decode are skipped. The low five bits
						// of the first byte are the H.264 NAL unit type, where 7 is an SPS and 8 a
						// PPS. A later SPS replaces an earlier one, while every PPS is kept in
						// order.
						byte[] nalBuf = Base64.decode(arr[i].trim());
						if (nalBuf == null)
							continue;

						int nalType = nalBuf[0] & 0x1f;

						if (nalType == 7)
						{
							videoSPS = nalBuf;
						}
						else if (nalType == 8)
						{
							if (videoPPS == null)
								videoPPS = new ArrayList<byte[]>();
							videoPPS.add(nalBuf);
							ppsCount++;
						}
					}

					// An AVC config needs an SPS and at least one PPS. For example, one SPS and
					// two PPS build a config from all three plus the profile-level bytes. A failed
					// build only logs a warning.
					if (videoSPS != null && ppsCount > 0)
					{
						try
						{
							byte[] profileLevelIdBytes = getProfileLevelIdBytes();
							videoConfigBytes = RTPUtils.formatH264CodecConfig(videoSPS, videoPPS, profileLevelIdBytes);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars("", 61 - 18) + e.toString());
						}
					}
					else
					{
						// Nothing is built here; the warnings only say which parameter sets were
						// missing.
						if (videoSPS == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.replace(-32 - -39, ""));
						if (videoPPS == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars("", -24 - 14));
						else
						{
							if (videoPPS.size() == 0)
								WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.replace(-17 - 50, ""));
						}						
					}
				}
			}
		}
		else if (isAudio())
		{
			// The Base64 config applies only for the matching sample type. A hex config value,
			// when present, wins because it is read afterwards.
			String sampleType = getTrackInfo(FileChunk.replace(37 * 37, ""));
			if (sampleType != null && sampleType.equalsIgnoreCase(Base64.getChars("", 61 - -51)))
			{
				String base64Str = getTrackInfo(FileChunk.replace(1329 / 209, ""));
				if (base64Str != null)
				{
					videoConfigBytes = Base64.decode(base64Str);
				}
			}
			String mpeg4Config = getTrackInfo(Base64.getChars("", -22 - -18));
			if (mpeg4Config != null)
			{
				videoConfigBytes = BufferUtils.decodeHexString(mpeg4Config);
			}
		}

		// A missing config keeps the previous codecConfig. For video, sps and pps are overwritten
		// even with null, and they come straight from the parameter sets rather than through
		// setCodecConfig.
		if (videoConfigBytes != null)
			this.codecConfig = videoConfigBytes;

		if (isVideo())
		{
			this.sps = videoSPS;
			this.pps = videoPPS;
		}
		
		// get the stream info
		String streamInfo = getTrackInfo(FileChunk.replace(-65 - -19, ""));
		// Falls back to the stream-level value when the track has none.
		if (streamInfo == null)
			streamInfo = getStream().getStreamInfo(Base64.getChars("", 497 / 114));

		if (streamInfo != null)
		{
			String[] streamInfoAry = streamInfo.split(Base64.getChars("", 169 / 55));
			// Needs at least three fields, and the third names the host.
			if (streamInfoAry.length >= 3)
			{
				String host = streamInfoAry[2];
				// When the host field holds the separator, it splits into address, optional TTL
				// and optional address count. For example, parts host, 127 and 3 set the host,
				// both TTLs to 127 and both address counts to 3. Unparseable or negative numbers
				// are ignored, but zero is accepted here, unlike in setup.
				if (host.indexOf("")>=0)
				{
					String[] hostAry = host.split("");
					
					if (hostAry.length > 0)
					{
						this.host = hostAry[0];
					}
					
					if (hostAry.length>1)
					{
						int ttl = -1;
						try	
						{
							ttl  = Integer.parseInt(hostAry[1]);
						}
						catch(Exception e) {}	
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					
					if (hostAry.length>2)
					{
						int addressCount = -1;
						try	
						{
							addressCount  = Integer.parseInt(hostAry[2]);
						}
						catch(Exception e) {}	
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}		
				}
				else
				{
					this.host = host;					
				}
			}
		}
	}

	/**
	 * These port accessors synchronize on this track, not on the stream lock.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
		
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}
	
	/**
	 * Opens the UDP sockets for RTP and, unless RTCP is off, RTCP. It takes a port pair if needed
	 * and re-arms error logging. It opens nothing for destination or interleaved transports.
	 */
	public void bind()
	{
		// Tells the packetizer whether to wrap payloads in RTP; setup may clear this flag for
		// MPEG-TS output.
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		
		if (usesRTPDestination || interleaved)
		{

		}
		else
		{		
			String bindAddress = resolveBindAddress();
			
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();

			boolean isPublish = getRTPStream().isModePublish();
			boolean multicast = false;
			
			// Publishing receives on the bind address and playing sends to the out host, so
			// multicast is judged on the side being used.
			if (isPublish)
				multicast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				multicast = NetworkUtils.isAddressMulticast(outHost);

			// Multicast keeps the configured in port. Unicast without an in port takes a fresh
			// pair, for example N for RTP and N+1 for RTCP.
			if (!multicast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}
	
			// The bind flag is chosen by mode: 1 when publishing, 2 when playing.
			int bindFlags = isPublish?1:2;
			
			// Ports are built only once; later binds reuse them and only refresh the handler, TTL
			// and address count.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, multicast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindFlags);
			}
	
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindFlags);
				}
			}
		}
		
		// Re-arms one-shot logging of send errors for both channels.
		rtpSendErrorReported = true;
		rtcpSendErrorReported = true;
	}

	/**
	 * Shuts down both sockets and hands the in ports back to the RTP context, then marks them
	 * unset so a later bind or addPorts acquires again.
	 */
	public void unbind()
	{
		if (rtpPort != null)
		{
			rtpPort.shutdown();
		}
		rtpPort = null;
		
		if (rtcpPort != null)
		{
			rtcpPort.shutdown();
		}
		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP port followed by its RTCP neighbour came from one pair and is released
			// once, for example 6970 and 6971. Otherwise each number is released separately, for
			// example 6971 and 6973.
			if (rtpInPortNum%2 == 0 && rtpInPortNum + 1 == rtcpInPortNum) 
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

    /**
     * Receives RTCP from a UDP port or an interleave channel. As an inner class it reads the
     * enclosing track's dePacketizer field directly.
     */
    class HandleRTCPMessage implements IRTPMessageHandler
    {
    	RTPTrack track = null;

    	public HandleRTCPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
    	
		public void handleMessage(SocketAddress sourceAddress, byte[] data, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			// Touching the stream and depacketizing run under the stream lock, the same lock setup
			// holds while assigning the depacketizer.
			synchronized(streamLock)
			{
				rtpStream.touch();			
				if (dePacketizer != null) 
					dePacketizer.handleRTCPPacket(sourceAddress, track, data, offset, length);
			}
			// Counters update outside the lock, and every received message is counted even when no
			// depacketizer is set.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				// The cast assumes the media stream is a MediaStream. Queued direct messages are
				// flushed under the lock right after the packet.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
    }

    /**
     * Follows the same flow as the RTCP handler but passes the packet to handleRTPPacket.
     */
    class HandleRTPMessage implements IRTPMessageHandler
    {
    	private RTPTrack track = null;

    	public HandleRTPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
    	
		public void handleMessage(SocketAddress sourceAddress, byte[] data, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(sourceAddress, track, data, offset, length);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
    }

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	/**
	 * Multicast hosts and non-RTSP streams bind to the host itself, and RTSP unicast binds to the
	 * stream's RTSP bind IP. A null or empty host counts as not multicast.
	 */
	private final String resolveBindAddress()
	{
		String bindAddress = null;
		
		boolean addressMulticast = false;
		String host = getHost();
		if (host != null && host.length() > 0)
			addressMulticast = NetworkUtils.isAddressMulticast(host);
		
		if (addressMulticast || !stream.isRTSP())
			bindAddress = getHost();	
		else 
			bindAddress = stream.getRTSPBindIpAddress();
		
		return bindAddress;
	}

	/**
	 * Acquires a pair only when neither in port is positive, so ports taken from the session
	 * description or set earlier are kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}

	/**
	 * Only interleaved tracks register, keyed by the out port fields, which hold channel numbers
	 * in that mode.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Binds unless the caller asks not to; the status argument is not used.
	 */
	public void record(RTPRequestStatus status, boolean doNotBind)
	{
		if (!doNotBind)
			bind();
	}

	public void play(RTPRequestStatus status, boolean doNotBind)
	{
		if (!doNotBind)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = timescale;
		}
		return result;
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = channelCount;
		}
		return result;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = sampleType;
		}
		return result;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references under the lock without shutting the sockets or releasing port
	 * numbers, unlike unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Unbinds first, then shuts down the depacketizer and drops it, so the handlers see null
	 * afterwards.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		this.unbind();
		
		if (dePacketizer != null)
		{	
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;
	}
	
	/**
	 * Parses the client transport into out ports, TTL, interleave channels and the multicast
	 * choice. Then, under the stream lock, it creates the depacketizer when publishing or picks a
	 * destination or auto-interleave when playing, and finally arranges local in ports.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			String transportProtocol = null;
			boolean defaultIsMulticast = false;
			if (transport != null)
			{
				// The stream picks the best matching transport, which is split into parts; the
				// first non-empty part is the protocol.
				String[] transportArr = this.getRTPStream().transportFindBestMatch(transport).split(FileChunk.replace(63 * 59, ""));
				for(int i=0;i<transportArr.length;i++)
				{
					String part = transportArr[i].trim();
					if (part.length()<=0)
						continue;
					if (i == 0)
						transportProtocol = part;
	
					// The last multicast or unicast marker seen decides defaultIsMulticast.
					if (part.startsWith(Base64.getChars("", 17 - 51)))
						defaultIsMulticast = true;
					else if (part.startsWith(FileChunk.replace(775 / 166, "")))
						defaultIsMulticast = false;
					else if (part.startsWith(FileChunk.replace(314 / 45, "")))
					{
						int equalsPos = part.indexOf("");
						if (equalsPos >= 0)
							part = part.substring(0, equalsPos);
						
						int portPos = part.indexOf("");
						if (portPos < 0)
							portPos = part.indexOf("");
						if (portPos >= 0)
						{
							String portNumStr = part.substring(portPos+1);
							// One or two numbers are read. Two set the RTP and RTCP out ports,
							// while one sets only RTP and turns RTCP off; for example, 5000 and
							// 5001 set both, and 5000 alone leaves RTCP off. Parse errors keep the
							// earlier values.
							String[] portNumArr = portNumStr.split(Base64.getChars("", 90 + 118));
							if (portNumArr.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNumArr[0]);
									rtcpOutPortNum = Integer.parseInt(portNumArr[1]);
								}
								catch (Exception e)
								{
	
								}
							}
							else if (portNumArr.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNumArr[0]);
									setRTCP(false);
								}
								catch (Exception e)
								{
	
								}
							}
						}
					}
					else if (part.startsWith(FileChunk.replace(-15 - 37, "")))
					{
						int equalsPos = part.indexOf("");
						if (equalsPos >= 0)
						{
							String ttlStr = part.substring(equalsPos+1);
							
							int ttl = -1;
							try
							{
								ttl  = Integer.parseInt(ttlStr);
							}
							catch(Exception e) {}	
							// Only a positive TTL is taken, and it is applied to both channels.
							if (ttl > 0)
							{
								rtpTTL = ttl;
								rtcpTTL = ttl;
							}
						}
					}
					else if (part.startsWith(Base64.getChars("", 1418 / 243)))
					{
						// The interleave marker turns interleaving on even if no channels follow.
						// Channels parse like ports, so 0 and 1 give RTP channel 0 and RTCP
						// channel 1.
						interleaved = true;
						
						int equalsPos = part.indexOf("");
						if (equalsPos < 0)
							equalsPos = part.indexOf("");
						if (equalsPos >= 0)
						{
							String portNumStr = part.substring(equalsPos+1);
							String[] portNumArr = portNumStr.split(Base64.getChars("", 307 / 50));
							if (portNumArr.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNumArr[0]);
									rtcpOutPortNum = Integer.parseInt(portNumArr[1]);
								}
								catch (Exception e)
								{
	
								}
							}
							else if (portNumArr.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(portNumArr[0]);
									setRTCP(false);
								}
								catch (Exception e)
								{
									
								}
							}
						}
					}
				}
			}
	
			// get the rtp context so we can find valid rtp packet handlers
			RTPContext rtpContext = getRTPStream().getRTPContext();
	
			// setup record and playback
			try
			{
				// Everything below runs under the stream lock, and the inner catch swallows any
				// exception raised in it.
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer item is looked up by the name announce chose. An
						// unknown name only logs, leaving dePacketizer unchanged.
						RTPDePacketizerItem item = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean resolveMulticast = false;
							String multicastResolveAddress = resolveBindAddress();
							if (multicastResolveAddress != null)
								resolveMulticast = NetworkUtils.isAddressMulticast(multicastResolveAddress); 
							// RTSP publishing waits for a first end only on multicast UDP input.
							setWaitForFirstEnd(!isInterleaved() && resolveMulticast);
						}
						
						if (item != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.replace(51 * 7, "")+getSampleType()+"");
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						if (transportProtocol != null)
						{
							RTPStream rtpStream = getRTPStream();
							
							RTPDestination dest = rtpStream.getRTPDestination();
							if (dest != null)
							{
								// The preset destination is used only if its multicast flag
								// matches the request, and for multicast its TTL is copied to both
								// ports. A mismatch removes it from the stream.
								if (defaultIsMulticast == dest.isMulticast())
								{
									usesRTPDestination = true;
									
									if (dest.isMulticast())
									{
										RTPPort rtpPort = getRTPPort();
										rtpPort.setTTL(dest.getTTL());
										
										RTPPort rtcpPort = getRTCPPort();
										rtcpPort.setTTL(dest.getTTL());
									}
								}
								else
									rtpStream.setRTPDestination(null);
							}

							if (!usesRTPDestination)
							{
								// For MPEG-TS output, the protocol prefix decides whether packets
								// get RTP headers.
								if (rtpStream.isMPEGTSOut())
								{
									if (transportProtocol.startsWith(Base64.getChars("", 61 * 47)))
										this.rtpWrapped = false;
									else if (transportProtocol.startsWith(FileChunk.replace(6 + 16, "")))
										this.rtpWrapped = true;
								}
								
								// A protocol with this suffix that is not yet interleaved switches
								// to auto-interleave on channels the stream allocates; for
								// example, 4 gives RTP channel 4 and RTCP channel 5.
								if (transportProtocol.endsWith(FileChunk.replace(64 + 66, "")) && !interleaved)
								{
									int rtpInterleavedPort = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									autoInterleave = true;
									rtpOutPortNum = rtpInterleavedPort;
									rtcpOutPortNum = rtpInterleavedPort + 1;
								}
							}
						}
					}
	
					if (!usesRTPDestination && !interleaved)
					{
						boolean addressMulticast = false;
						String resolveAddress = getHost();
						if (resolveAddress != null && resolveAddress.length() > 0)
							addressMulticast = NetworkUtils.isAddressMulticast(resolveAddress); 
						
						// Multicast, non-RTSP streams, or streams set to always use
						// session-description ports keep their current in ports. RTSP unicast
						// zeroes them so addPorts takes a fresh pair.
						if (addressMulticast || !stream.isRTSP() || stream.isRTSPAlwaysUseSDPPorts())
						{	
							
						}
						else
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}						
						this.addPorts();
					}
				}
			}
			catch (Exception e)
			{
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(13 * 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer result = null;
		synchronized(stream.getStreamLock())
		{
			result = dePacketizer;
		}
		return result;
	}
	
	public String getRTPDePacketizerName()
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = dePacketizerName;
		}
		return result;
	}

	public void setRTPDePacketizerName(String name)
	{
		dePacketizerName = name;
	}

	/**
	 * Resolves a depacketizer name from the RTP context when none is set. If there is still none,
	 * it puts status 461 on the request; exceptions only log.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
			{
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			if (dePacketizerName == null)
			{
				// no handler for the specified track setup
				RTSPStatics.setStatus(status,
						461,
						FileChunk.replace(215 / 49, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(42 + 59, "") + e.toString());
		}
	}

	/**
	 * Starts from the best matching transport and appends addressing of one of three kinds: a
	 * preset destination, auto-interleaved channels, or local UDP ports. A client-chosen
	 * interleave gets nothing appended.
	 */
	public String getTransportStr(String transport)
	{
		String transportReply = "";
		
		RTPStream stream = getRTPStream();
		transportReply = stream.transportFindBestMatch(transport);
		
		String sessionId = "";

		// Only play mode gets a session id suffix, built from the SSRC in upper-case hex.
		if (stream.getMode() == RTPStream.MODE_PLAY)
		{
			sessionId = Long.toHexString(getSSRC());
			
			while (sessionId.length()<8)
				sessionId = "" + sessionId;
			
			sessionId = sessionId.toUpperCase();
			sessionId = Base64.getChars("", 78 - 65) + sessionId;
		}
		
		// A stream destination supplies one host and port; otherwise the track type picks the
		// video or the audio pair. RTCP is reported as port+1, followed by the destination TTL.
		if (usesRTPDestination)
		{
			RTPDestination dest = stream.getRTPDestination();
			if (dest != null)
			{
				String host;
				int port;
				if (dest.isStream())
				{
					host = dest.getHost();
					port = dest.getStreamPort();
				}
				else if (isVideo())
				{
					host = dest.getVideoHost();
					port = dest.getVideoPort();
				}
				else
				{
					host = dest.getAudioHost();
					port = dest.getAudioPort();
				}				
				transportReply +=  FileChunk.replace(-24 - -9, "") + host + Base64.getChars("", 12 + 30) + port + "" + (port+1) + Base64.getChars("", 734 / 159)+dest.getTTL() + sessionId;
			}
		}
		else if (autoInterleave)
		{
			// Reports the allocated channels, adding the RTCP channel only when RTCP is on.
			transportReply +=  Base64.getChars("", 710 / 159) + rtpOutPortNum + (isRTCP()?("" + rtcpOutPortNum):"") + sessionId;			
		}
		else if (!interleaved)
		{
			// Uses the RTSP connection IP, falling back to the host when that IP is absent or
			// equals one particular value, and reports the local in ports.
			String connectionIpAddress = getStream().getRTSPConnectionIpAddress();
			if (connectionIpAddress == null)
				connectionIpAddress = getHost();
			else if (connectionIpAddress.equals(Base64.getChars("", -38 - -26)))
				connectionIpAddress = getHost();
			
			transportReply +=  FileChunk.replace(601 / 105, "") + connectionIpAddress + Base64.getChars("", 889 / 211) + getRTPInPortNum() + (isRTCP()?("" + getRTCPInPortNum()):"") + sessionId;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.getChars("", 47 + 77) + transportReply);
		
		return transportReply;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = interleaved;
		}
		return result;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long srcMs)
	{
		stream.checkSendMetadata(srcMs, this);
	}
	
	public long getSSRC()
	{
		return this.ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return this.maxPacketSize;
	}

	public void setMaxPacketSize(int size)
	{
		this.maxPacketSize = size;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}

	/**
	 * A positive MPEG-TS bitrate for the track's type overrides the set bitrate. For example, a
	 * set value of 500000 with an audio MPEG-TS bitrate of 128000 returns 128000, while 0 keeps
	 * 500000.
	 */
	public int getBitrate()
	{
		int result = bitrate;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					result = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					result = videoBitrate;
			}
		}
		return result;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Built once from the stream's out host, not the track override, and the current port. A port
	 * of zero or less yields null and is retried on the next call, but once built, later port
	 * changes are not reflected.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(outHost, rtpOutPortNum);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, rtcpOutPortNum);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved sends write a 4-byte frame header: the 0x24 marker, the channel masked to 7
	 * bits, and the payload length in two bytes, for example 1200. The payload follows on the RTSP
	 * connection. The UDP path sends only when an out address is known. Outgoing counters are
	 * bumped in every case.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte[] interleaveHeader = new byte[4];
				interleaveHeader[0] = (byte) 0x24;
				interleaveHeader[1] = (byte) (rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(length, interleaveHeader, 2, 2);

				outputStream.write(interleaveHeader, 0, interleaveHeader.length);
				outputStream.write(buffer, offset, length);
			}
			catch (Exception e)
			{
				if (rtpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.getChars("", 43 * 31) + e.toString());
				rtpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress outSocket = getRTPOutAddress();
			if (outSocket != null)
			{
				RTPPort rtpPort = getRTPPort();
				rtpPort.sendResponse(buffer, offset, length, outSocket);	
			}
		}
		
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = this.stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);		
		
	}

	/**
	 * Uses the same framing as sendRTPMessage, but on the RTCP channel. It returns the header plus
	 * payload bytes written when interleaved, and 0 after a failure or on the UDP path.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
	{
		int sendLen = 0;
		
		if (interleaved)
		{
			try
			{
				byte[] interleaveHeader = new byte[4];
				interleaveHeader[0] = (byte) 0x24;
				interleaveHeader[1] = (byte) (rtcpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(length, interleaveHeader, 2, 2);

				outputStream.write(interleaveHeader, 0, interleaveHeader.length);
				outputStream.write(buffer, offset, length);

				sendLen += interleaveHeader.length + length;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.getChars("", 17 * 61) + e.toString());
				rtcpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress outSocket = getRTCPOutAddress();
			if (outSocket != null)
			{
				RTPPort rtcpPort = getRTCPPort();
				rtcpPort.sendResponse(buffer, offset, length, outSocket);
			}
		}
		
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = this.stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return sendLen;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Does nothing when there is no RTP stream or no media stream.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(codecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	
	
}
