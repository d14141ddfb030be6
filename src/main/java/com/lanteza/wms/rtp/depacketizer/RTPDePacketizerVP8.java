/*
 * Rebuilds video frames from RTP packets, treating the RTP marker bit as the end of a frame. For
 * each accepted packet, the first payload byte is read as a descriptor whose low bit flags a key
 * frame, and the remaining bytes are added as a fragment to currentPacket. When the marker
 * arrives, sendPacket from the base class writes that frame. A forward sequence gap, or more than
 * 30 consecutive gaps, switches to waiting mode, where packets are discarded up to and including
 * the next marker packet; a lone late packet is simply dropped. keyTimecode and lastSequence
 * record the last accepted packet, and getAdjTimecode converts keyTimecode once RTCP time sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	public static final int FLAGS_ISFIRST=0x80;
	public static final int FLAGS_ISLAST=0x40;
	public static final int FLAGS_ISKEY=0x01;
													
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte [] lastPayload = null;
	private byte [] lastConfig = null;
	private Object lock = new Object();

	/**
	 * Holds -1 until the first accepted packet or the marker that ends a wait; after that it holds
	 * the latest such RTP timestamp.
	 */
	private long keyTimecode = -1;
	/**
	 * -1 means no packet has been seen yet, so the first packet never counts as a gap.
	 */
	private long lastSequence = -1;
	private boolean waitingForKeyFrame = false;
	private int framesSinceKey = 0;

	private boolean frameStarted = false;
	private int fragmentOffset = 0;
	private byte[] configBytes = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean markerSeen = false;
	private long lastRecvTimecode = -1;
	private long lastFrameTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts consecutive sequence gaps; every in-order packet resets it to 0.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 379 / 79));
	}
	
	public boolean canHandle(RTPTrack track)
	{	
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.getChars("", 41 * 33)))
			return false;
		
		return true;	
	}
		
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 59 * 45) + track.getTrackId() + "" + len  + Base64.getChars("", 17 * 63) + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, packet, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, len);
	}
	
	/**
	 * Creates a packet only when none is open, so later packets of the same frame join it and the
	 * frame keeps the timestamp of its first packet; frame type starts at 2 and becomes 1 for a
	 * key frame.
	 */
	private final void startPacket(long timestamp)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timestamp);
		}		
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed text for a null track, plus the current
	 * time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String message = "";
		Date date = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.replace(-66 - -21, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale); 
		message+= (track == null) ? Base64.getChars("", 47 + 36) : track.getStream().getStreamName();
		message+= Base64.getChars("", 53 * 29) + sdf.format(date) + FileChunk.replace(102 - 9, "");
		return message;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 43 * 35) + track.getTrackId() + "" + len  + FileChunk.replace(1207 / 190, "") + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}
		
		receiverReportHandler.handleRTPPacket(remoteAddress, track, packet, offset, len);
		
		if (!checkRTPSSRC(remoteAddress, track, packet, offset, len))
			return;
		
		len = removeRTPPadding(packet, offset, len);
		
		// Handle sequence numbers
		sequence.handleRTPPacket(track, packet, offset, len);
		
		// Save the timestamp
		long rtpTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestamp.set(rtpTimestamp);
		
		setVideoCodecId(track, 8);

		try
		{
			int rtpHeaderOffset = skipRTPExtensions(packet, offset, len, 12);
	
			// The marker bit is the top bit of RTP header byte 1.
			boolean bitMarker = (packet[offset + 1]>>7 & 1) == 1;
			
			if(waitingForKeyFrame)
			{
				if(bitMarker)
				{
					// end of frame reached, resume with the next packet
					keyTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForKeyFrame = false;
				}
				// Counts every discarded packet, not only completed frames.
				framesSinceKey++;			// frame counter
				currentPacket = null;
					
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 596 / 92) + framesSinceKey);
				return;
			}
			
			// check for packets out of sequence
			long currentSequence = sequence.longValue();
			
			// Example: with lastSequence 100, packet 103 is a forward gap and starts waiting.
			// Packet 99 is late and is dropped, leaving lastSequence at 100, so 101 still counts
			// as in order.
			if(lastSequence != -1 && lastSequence + 1 != currentSequence)
			{
				outOfOrderCount++;
			
				// more than 30 gaps in a row or a forward gap: wait for the next frame end; a late packet is dropped
				if(outOfOrderCount > 30)
				{ 
					waitingForKeyFrame = true;
					framesSinceKey = 0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 57 * 33) + currentSequence + FileChunk.replace(611 / 187, "") + lastSequence + FileChunk.replace(27 * 3, "") + outOfOrderCount);
				}
				else if(currentSequence > lastSequence)
				{ 
					waitingForKeyFrame = true;
					framesSinceKey = 0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 46 + 75) + currentSequence + Base64.getChars("", 743 / 234) + lastSequence + FileChunk.replace(260 / 38, "") + outOfOrderCount);
				}					
				else 
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 526 / 137) + currentSequence + Base64.getChars("", 761 / 109) + lastSequence + Base64.getChars("", 5 * 11) + outOfOrderCount);
					return;
				}

				// The packet that revealed the gap is discarded along with the partial frame, and
				// its sequence number becomes the new reference.
				if(waitingForKeyFrame)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			
			keyTimecode = timestamp.get();
			lastSequence = sequence.longValue();

			outOfOrderCount = 0;
			
			// first payload byte holds the key frame flag
			int NALstart = rtpHeaderOffset;
			
			// A packet holding only the descriptor byte adds no fragment, and its marker bit is
			// not acted on, so the open packet carries over into the next frame.
			if(NALstart < len)
			{
				int header = packet[offset+NALstart]&0xff;
				NALstart++;
				
				// Only the descriptor of the packet carrying the marker decides the frame type,
				// since isKey is checked only there.
				boolean isKey = (header & FLAGS_ISKEY)==1;
	
				if(NALstart < len)
				{
					startPacket(timestamp.get()); 
					PacketFragment fragment = new PacketFragment(packet, offset+NALstart, len-NALstart);
					currentPacket.addFragment(fragment);
					if(bitMarker)
					{
						if (currentPacket != null)
						{
							if (isKey)
								currentPacket.setFrameType(1);

							// The base class writes the frame only when RTCP time sync is ready
							// for its timecode; otherwise the frame is dropped.
							sendPacket(track, currentPacket, false);
						}
						currentPacket = null;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars("", 1132 / 200) + e.toString());			
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Starting in waiting mode discards every packet up to the first marker packet.
		waitingForKeyFrame = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{

	}

	public long getAdjTimecode(RTPTrack track)
	{
		if(keyTimecode == -1)
			return -1;
		
		if(!rtcpHandler.isTimeSyncReady(track, keyTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
	}
	
}
