/*
 * Shared base for RTP depacketizers: it strips RTP padding, skips header extensions, filters RTP
 * and RTCP packets by source IP and SSRC, rate-limits a warning while RTCP time sync is missing,
 * sets the published audio and video codec ids once per instance, and loads an optional RTCP event
 * listener class named in the properties. setProperties merges entries in, and it must run before
 * init, because init reads the warning interval from them. The RTP and RTCP SSRC checks share one
 * lastSsrc, so whichever checked packet arrives first fixes the SSRC that both must match.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{ 
	protected static final String RTCPWAITING_WARNING= "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	/**
	 * Stays -1 until the first SSRC-checked RTP or RTCP packet stores its SSRC here; both check
	 * methods read and write it.
	 */
	private long lastSsrc = -1L;
	/**
	 * These flags let each mismatch warning be logged once, not once per rejected packet.
	 */
	private boolean rtpMismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
	protected boolean debugLog = false;

	/**
	 * Starts empty; setProperties adds entries to this object rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	/**
	 * These flags make setVideoCodecId and setAudioCodecId apply only the first codec id they are
	 * given.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Bit 5 of the first header byte is the RTP padding flag. When it is set, the last byte of the
	 * packet holds the pad count, which is cut from the length: bytes=172 with a last byte of 4
	 * returns 168. A pad count larger than the packet clamps the result to 0 instead of going
	 * negative, and the buffer itself is not changed.
	 */
	protected int removeRTPPadding(byte[] buffer, int start, int bytes)
	{
		// look for padding at the end of the packet
		if (bytes > 0 && ((buffer[start + 0] >> 5) & 0x1) == 1)
		{
			int paddingBytes = (buffer[start + bytes-1]) & 0xFF;
			bytes -= paddingBytes;
			if (bytes < 0)
				bytes = 0;
			
		}
		return bytes;
	}

	/**
	 * Only the first call has an effect; later calls with another codecId are ignored for the
	 * lifetime of this instance.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Entries are merged into the existing properties, so duplicate keys take the new value and
	 * keys not given here stay.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Stores the context and item, then takes the RTCP-missing warning interval from a property,
	 * keeping the 6000 default when the property is absent.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		this.rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.replace(17 + 58, ""), this.rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		// The debug flag is cached once, so a later change to the logger level is not seen until
		// initDebugLog runs again.
		this.debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	private boolean rtpFirstPacket = true;
	private boolean checkRtpSsrc = true;
	private String rtpSourceAddress = null;

	/**
	 * Milliseconds between RTCP-missing warnings; zero or a negative value turns them off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * Stays -1 until the first checkRTCPMissingWarning call starts the clock.
	 */
	protected long lastRTCPCheckTime = -1L;
	
	/**
	 * The first call only records the time. Each later call logs a warning when more than
	 * rtcpMissingWarningTime ms have passed since the recorded time, then restarts the clock. With
	 * the 6000 default and a caller invoking this for every packet, the warning repeats about
	 * every 6 s while sync stays missing.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else
		{
			if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
		        WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", 31 * 17));
		        lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Decides whether an RTP packet comes from the expected source. On the first packet it reads
	 * the stream's SSRC and IP-check settings and, if IP checking is on, records the sender's host
	 * address. Later packets fail if their host differs or, with SSRC checking on, if header bytes
	 * 8 to 11 differ from the stored SSRC. Only the first mismatch is logged, but false is
	 * returned for every mismatching packet so the caller drops it.
	 */
	public boolean checkRTPSSRC(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int start, int bytes)
	{
		if (rtpFirstPacket)
		{
			checkRtpSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (sourceAddress != null && sourceAddress instanceof InetSocketAddress)
				{
					InetAddress srcAddr = ((InetSocketAddress)sourceAddress).getAddress();
					rtpSourceAddress = srcAddr.getHostAddress();
				}
			}
			// The flag is cleared even when no address was recorded, so a first packet without an
			// InetSocketAddress leaves IP filtering off from then on.
			rtpFirstPacket = false;
		}
		
		// ignore packets from other IP addresses
		boolean hasIpMatch = true;
		if (rtpSourceAddress != null && sourceAddress != null && sourceAddress instanceof InetSocketAddress)
		{
			// test for ip address match
			if (!((InetSocketAddress)sourceAddress).getAddress().getHostAddress().equals(rtpSourceAddress))
			{
				hasIpMatch = false;
			}

			if (!hasIpMatch && !rtpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.replace(41 + 113, "") + ((InetSocketAddress)sourceAddress).getAddress().getHostAddress() + "" +  rtpSourceAddress);
				rtpMismatchWarned = true;
			}
		}
		
		boolean hasSSRCMatch = true;
		if (checkRtpSsrc)
		{
			hasSSRCMatch = false;
			// The SSRC sits in bytes 8 to 11 of the fixed RTP header, after the flags, payload
			// type, sequence number and timestamp.
			long ssrcVal = BufferUtils.byteArrayToLong(buffer, start + 8, 4);
			// The first checked packet defines the SSRC, so it always passes.
			if (lastSsrc == -1)
			{
				lastSsrc = ssrcVal;
				hasSSRCMatch = true;
			}
			else if (ssrcVal == lastSsrc)
			{
				hasSSRCMatch = true;
			}

			if (!hasSSRCMatch && !rtpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.replace(707 / 172, "") + Long.toHexString(lastSsrc) + "" +  Long.toHexString(ssrcVal));
				rtpMismatchWarned = true;
			}
		}
		
		return hasIpMatch && hasSSRCMatch;
	}

	private boolean rtcpFirstPacket = true;
	private boolean checkRtcpSsrc = true;
	private String rtcpSourceAddress = null;
	
	/**
	 * Filters RTCP packets the same way as checkRTPSSRC, with its own first-packet flag and
	 * recorded address. It reads the SSRC from bytes 4 to 7, the sender SSRC that follows the
	 * 4-byte RTCP common header, and compares it against the same lastSsrc used for RTP.
	 */
	public boolean checkRTCPSSRC(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int start, int bytes)
	{
		if (rtcpFirstPacket)
		{
			checkRtcpSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (sourceAddress != null && sourceAddress instanceof InetSocketAddress)
				{
					InetAddress srcAddr = ((InetSocketAddress)sourceAddress).getAddress();
					rtcpSourceAddress = srcAddr.getHostAddress();
				}				
			}
			rtcpFirstPacket = false;
		}
		
		// ignore packets from other IP addresses
		boolean hasIpMatch = true;
		if (rtcpSourceAddress != null && sourceAddress != null && sourceAddress instanceof InetSocketAddress)
		{
			// test for ip address match
			if (!((InetSocketAddress)sourceAddress).getAddress().getHostAddress().equals(rtcpSourceAddress))
			{
				hasIpMatch = false;
			}

			if (!hasIpMatch && !rtpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.replace(4 - 56, "") + ((InetSocketAddress)sourceAddress).getAddress().getHostAddress() + "" +  rtpSourceAddress);
				rtpMismatchWarned = true;
			}
		}
		
		boolean hasSSRCMatch = true;
		if (checkRtcpSsrc)
		{
			hasSSRCMatch = false;
			long ssrcVal = BufferUtils.byteArrayToLong(buffer, start + 4, 4);
			if (lastSsrc == -1)
			{
				lastSsrc = ssrcVal;
				hasSSRCMatch = true;
			}
			else if (ssrcVal == lastSsrc)
			{
				hasSSRCMatch = true;
			}

			if (!hasSSRCMatch && !rtcpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.replace(359 / 107, "") + Long.toHexString(lastSsrc) + "" +  Long.toHexString(ssrcVal));
				rtcpMismatchWarned = true;
			}
		}
		
		return hasIpMatch && hasSSRCMatch;
	}
	
	/**
	 * Runs only for streams attached to an application instance. If a property names a class, that
	 * class is loaded, created through its no-argument constructor, given the timecode provider
	 * and added as an RTCP listener. Any failure, such as an unknown class or one that does not
	 * implement IRTCPEventNotify, is logged and the handler goes on without the extra listener.
	 */
	@SuppressWarnings("rawtypes")
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpEventNotifyClassStr = properties.getPropertyStr(FileChunk.replace(69 + 100, ""));
			if (rtcpEventNotifyClassStr != null)
			{
				try
				{
					Class rtcpEventNotifyClass = Class.forName(rtcpEventNotifyClassStr);  
					if (rtcpEventNotifyClass != null)
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)rtcpEventNotifyClass.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.replace(11 * 35, "") + rtcpEventNotifyClassStr);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.getChars("", 49 * 59) + rtcpEventNotifyClassStr);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.replace(-55 - 24, "") +e.toString());
				}
			}
		}
	}

	/**
	 * Bit 4 of the first byte is the RTP extension flag. The extension header at headerSize holds
	 * a 16-bit length in 32-bit words that does not count its own 4 bytes, so the size is (length
	 * + 1) * 4. A length of 2 gives 12, which moves headerSize from 12 to 24.
	 */
	public int skipRTPExtensions(byte[] data, int start, int bytes, int headerSize)
	{
		byte mByte_V_P_X_CC = data[start + 0];
		
		boolean hasExtension = (((mByte_V_P_X_CC >> 4) & 0x1) == 1);
		
		if (hasExtension)
		{
			int rtpHeaderExtSize = ((data[start + headerSize + 2] & 0xFF) << 8) + ((data[start + headerSize + 3] & 0xFF) << 0);
			rtpHeaderExtSize += 1;
			rtpHeaderExtSize <<= 2;
			// keep the original header size if the extension would run past the packet
			if (headerSize + rtpHeaderExtSize < bytes)
				headerSize += rtpHeaderExtSize;
		}
		return headerSize;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}
