/*
 * Reassembles H.264 video from RTP packets into frames. Payloads that share one 32-bit RTP
 * timestamp go into a single RTPPacket, and that packet is sent when the timestamp changes. In raw
 * mode each payload is appended whole. Otherwise it is parsed as a single NAL unit, a STAP-A
 * aggregate or an FU-A fragment, and each NAL is written behind a 4-byte big-endian length. A
 * sequence gap starts a resync that drops packets until a new timestamp begins. sendPacket holds
 * every frame back by one, so a frame followed by a lower timestamp can have its timecode and
 * offset adjusted; startup registers the RTCP listener that getAdjTimecode relies on.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks the extended sequence number that the gap checks in handleRTPPacket compare against
	 * lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Frame being built for the current timestamp; it is null between frames and after a drop.
	 */
	private RTPPacket packet = null;
	private byte[] pendingBytes = null;
	private byte[] unusedBytes = null;

	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, or -1 until one is accepted; getAdjTimecode converts
	 * this value.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence of the last accepted packet; -1 disables the gap check until the first packet is
	 * accepted.
	 */
	private long lastSequence = -1;
	private boolean resyncPending = false;
	private int discardCount = 0;
	private boolean unusedFlag = false;

	/**
	 * FU-A state: pendingLengthBytes is the 5-byte fragment already placed in the frame, whose
	 * first four bytes stay zero until flushLengthPrefix writes pendingLength into them.
	 */
	private int pendingLength = 0;
	private byte[] pendingLengthBytes = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so that comparisons with lastTimecode
	 * stay monotonic.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean codecConfigSeen = false;
	/**
	 * Timecode of the last frame handed to the superclass, used to pick a midpoint when frames
	 * arrive out of order.
	 */
	private long previousTimecode = -1;
	private long lastTimecode = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Counts consecutive out-of-order packets; an accepted packet resets it to zero.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private boolean convertToLengthPrefixed = false;
	private long maxPacketSize = 0;

	public RTPDePacketizerRFC3984H264()
	{
		super();
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		convertToLengthPrefixed = properties.getPropertyBoolean(FileChunk.replace(7 * 33, ""), convertToLengthPrefixed);
		// A maxPacketSize of 0 or less disables the frame size limit.
		maxPacketSize  = properties.getPropertyLong(FileChunk.replace(841 / 187, ""), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 9 * 19));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(17 * 47, "")+rtpTrack.getTrackId()+""+length+FileChunk.replace(85 + 121, "")+DebugUtils.formatBytesShort(buffer, offset, debugCount)+"");
		}
		if (!checkRTCPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, buffer, offset, length);
	}

	/**
	 * Latches to true once the track reports codec config, after which the track is no longer
	 * queried.
	 */
	protected boolean isCodecConfig(RTPTrack track) { if(!this.codecConfigSeen) this.codecConfigSeen = track.isCodecConfig(); return this.codecConfigSeen; }
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Finishes an open FU-A NAL by writing its accumulated length big-endian, so a length of 1401
	 * becomes 00 00 05 79. It must run before another NAL starts and before a frame is sent, or
	 * the prefix stays zero.
	 */
	private final void flushLengthPrefix()
	{
		if (pendingLengthBytes != null)
		{
			pendingLengthBytes[0] = (byte)((pendingLength >> 24) & 0xFF);
			pendingLengthBytes[1] = (byte)((pendingLength >> 16) & 0xFF);
			pendingLengthBytes[2] = (byte)((pendingLength >> 8) & 0xFF);
			pendingLengthBytes[3] = (byte)((pendingLength >> 0) & 0xFF);
		}

		pendingLengthBytes = null;
		pendingLength = 0;
	}

	/**
	 * Creates the frame only when none exists, so every payload with the same timestamp joins one
	 * packet.
	 */
	private final void startPacket(long timecode)
	{
		if (packet == null)
		{
			int frameType = 1;
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(7);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String ret = "";
		
		Date now = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.replace(46 - 52, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		ret += (track == null ? FileChunk.replace(3 - 12, "") : track.getStream().getStreamName()) + FileChunk.replace(21 * 51, "") + sdf.format(now) + FileChunk.replace(1 - -61, "");
		
		return ret;
	}	
	
	public static String logContext(RTPTrack track)
	{
		String ret = "";
		ret += (track == null ? FileChunk.replace(574 / 155, "") : track.getStream().getStreamName());
		return ret;
	}	
		
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(3 * 21, "")+rtpTrack.getTrackId()+""+length+FileChunk.replace(23 * 25, "")+DebugUtils.formatBytesShort(buffer, offset, debugCount)+"");
		}
		receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack, buffer, offset, length);
		if (!checkRTPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;

		// From here on packetSize excludes any RTP padding.
		int packetSize = removeRTPPadding(buffer, offset, length);
		sequence.handleRTPPacket(rtpTrack, buffer, offset, packetSize);
		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(rtpTimecode);

		setVideoCodecId(rtpTrack, 7);
				
		try
		{
			boolean markerBit = (buffer[offset + 1] >> 7 & 0x1) == 1;
			
			boolean flushMarker = false;
			// A new timestamp closes the current frame. flushMarker becomes true only on a change
			// after the first packet, so resync cannot end on the very first packet.
			if (timestamp.get() != lastTimecode)
			{
				if (packet != null)
				{
					flushLengthPrefix();
					sendPacket(rtpTrack, packet, false);
				}
				
				packet = null;
				flushMarker = lastTimecode >= 0 ? true : false;
				lastTimecode = timestamp.get();
			}
			
			if (packet != null)
			{
				// An oversized frame is dropped without being sent, and later payloads with the
				// same timestamp start a new frame.
				if (maxPacketSize>0 && (packet.getSize() > maxPacketSize))
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(19 * 63, "")+logContext(rtpTrack)+Base64.getChars("", 116 + 89)+(packet.getSize())+FileChunk.replace(45 * 41, "")+(maxPacketSize));
					packet = null;
				}
			}
			
			// index now points past the 12-byte fixed header and any header extension.
			int index = skipRTPExtensions(buffer, offset, packetSize, 12);
			
			// While resyncing, packets are discarded until one starts a new timestamp. That packet
			// sets lastSequence to its own sequence minus one so the gap check below passes.
			if (resyncPending)
			{
				if (!flushMarker)
				{
					discardCount++;
					packet = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.replace(12 + 31, "")+discardCount);
					return;
				}
				else
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue()-1;
					resyncPending = false;
				}
			}
			
			if (lastSequence != -1)
			{
				long sequenceLong = sequence.longValue();
				// With lastSequence 100, a sequence of 103 counts as a forward jump and starts a
				// resync, while 99 is a late packet that is only dropped. If more than 30
				// misordered packets arrive in a row, a resync starts either way.
				if(lastSequence + 1 != sequenceLong)
				{
					gapCount++;
					if (gapCount > 30)
					{
						resyncPending = true;
						discardCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.getChars("", 16 + 68)+sequenceLong+FileChunk.replace(29 * 53, "")+lastSequence+Base64.getChars("", 719 / 163)+gapCount);
					}
					else
					{
						if (sequenceLong>lastSequence)
						{
							resyncPending = true;
							discardCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.getChars("", 18 + 51)+sequenceLong+FileChunk.replace(-26 - -24, "")+lastSequence+Base64.getChars("", 63 - 22)+gapCount);
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.replace(678 / 214, "")+sequenceLong+Base64.getChars("", 51 - -15)+lastSequence+Base64.getChars("", 7 * 23)+gapCount);
							return;
						}
					}
					
					if (resyncPending)
					{
						packet = null;
						// The resync begins from the current sequence, and the partial frame is
						// discarded.
						lastSequence = sequence.longValue();
						return;
					}
				}
			}
			
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			gapCount = 0;
			
			if (index>=packetSize)
				return;

			// In raw mode the whole payload is appended, and sendPacket converts start codes to
			// lengths.
			if(convertToLengthPrefixed)
			{
				startPacket(timestamp.get());
				
				PacketFragment fragment = new PacketFragment(buffer, offset+index, packetSize-index);
				packet.addFragment(fragment);
			}
			else
			{
				// The low five bits of the NAL header give the NAL type. Type 30 is stepped over
				// by 12 bytes, and the type is then read from the byte that follows.
				int nalId = buffer[offset + index + 0] & 0x1f;
				if (nalId == 30)
				{
					index += 12;
					nalId = buffer[offset + index + 0] & 0x1f;
				}
				
				
				// Single NAL unit: a 1200-byte NAL gets the prefix 00 00 04 B0. flushLengthPrefix
				// first closes any open FU-A NAL.
				if (nalId >= 0 && nalId<=23)
				{
					int packetLength = packetSize - index;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 49 - 24)+timestamp.get()+Base64.getChars("", 112 + 109)+(packetLength));
					if (packetLength > 0)
					{
						startPacket(timestamp.get());
						flushLengthPrefix();
						
						byte[] lengthBytes = new byte[4];
						
						lengthBytes[0] = (byte)((packetLength>>24)&0xFF);
						lengthBytes[1] = (byte)((packetLength>>16)&0xFF);
						lengthBytes[2] = (byte)((packetLength>>8)&0xFF);
						lengthBytes[3] = (byte)((packetLength>>0)&0xFF);

						PacketFragment fragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
						packet.addFragment(fragment);

						fragment = new PacketFragment(buffer, offset + index, packetSize - index);
						packet.addFragment(fragment);
					}
				}
				else if (nalId == 24)
				{
					// STAP-A (one packet, multiple nals)

					// Skip the STAP-A NAL.
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(21 - -23, "")+timestamp.get());
					
					// readCount excludes the STAP-A header byte, and each entry is a 2-byte size
					// followed by the NAL. The loop ends when fewer than 2 bytes remain, when a
					// size is 0, or when index reaches readCount; for example, two 2+8-byte
					// entries with readCount 20 return at index 20.
					int readCount = packetSize - index - 1;
					int bufferOffset = offset + index + 1;
					
					// Read the sequence of NALs.
					index = 0;
					while(true) {
						
						// size bytes always in network byte order
						if (readCount - index < 2)
							break;
						
						int nal_size = BufferUtils.byteArrayToInt(buffer, bufferOffset + index, 2);
						if(nal_size == 0)
							break;

						index = index + 2;

						if (nal_size>0 && nal_size <= readCount - index)
						{
							int innerNalId = buffer[bufferOffset + index] & 0x1F;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 737 / 163)+timestamp.get()+Base64.getChars("", 2 + 66)+nal_size);
							
							// Only types 1 to 23 other than 14 are kept. An entry that is too long
							// or of another type is still stepped over by its size.
							if (innerNalId>=1 && (innerNalId <= 23 && innerNalId != 14) )
							{
								startPacket(timestamp.get());
								flushLengthPrefix();
								
								byte[] lengthBytes = new byte[4];
								
								lengthBytes[0] = (byte)((nal_size>>24)&0xFF);
								lengthBytes[1] = (byte)((nal_size>>16)&0xFF);
								lengthBytes[2] = (byte)((nal_size>>8)&0xFF);
								lengthBytes[3] = (byte)((nal_size>>0)&0xFF);

								PacketFragment fragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
								packet.addFragment(fragment);

								fragment = new PacketFragment(buffer, bufferOffset+index, nal_size);
								packet.addFragment(fragment);
							}
						}
						index += nal_size;
						if (index >= readCount) {
							return;
						}
					}
				}
				else if (nalId == 28) {
					// FU-A (fragmented nal)

					if (index+1 < packetSize)
					{
						// The second byte is the FU header, and its top bit marks the first
						// fragment.
						boolean isStart = ( (buffer[offset + index + 1] >> 7) & 0x1) == 1 ? true : false;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(31 * 47, "")+timestamp.get()+FileChunk.replace(1009 / 225, "")+isStart);
						startPacket(timestamp.get());

						if(isStart)
						{
							flushLengthPrefix();
							
							int indicator = (buffer[offset + index + 0] & 0xff);
							int header = (buffer[offset + index + 1]  & 0xff);
							int nal = header & 0x1F;
							// The rebuilt NAL header takes the F and NRI bits from the indicator
							// and the type from the FU header.
							int reconstructedNal = (indicator & 0xE0) | nal;
	
							pendingLengthBytes = new byte[5];
							// The count includes the rebuilt header byte plus the payload after
							// the two FU bytes; a 1402-byte remainder gives 1401.
							pendingLength = ((packetSize - index) - 2) + 1;

							pendingLengthBytes[4] = (byte)(reconstructedNal&0xFF);
							
							PacketFragment fragment = new PacketFragment(pendingLengthBytes, 0, pendingLengthBytes.length);
							packet.addFragment(fragment);
						}
						else
						{
							// The end flag is not read. The running length is written when the
							// next NAL starts or the frame is sent.
							pendingLength += ((packetSize - index) - 2);
						}

						PacketFragment fragment = new PacketFragment(buffer, offset + index + 2, (packetSize - index) - 2);
						packet.addFragment(fragment);
					}

				}
				else if (nalId == 25) {
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.replace(43 * 23, ""));
				}
				else if (nalId == 26) {
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.replace(1035 / 192, ""));
				}
				else if (nalId == 27) {
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.replace(-23 - -57, ""));
				}
				else if (nalId == 29) {
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars("", 57 * 45));
				}
			}			
		}
		catch(Exception e)
		{
			// Any exception during parsing loses this packet but leaves the frame and sequence
			// state as they were.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.replace(127 + 40, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// The track decides whether the first frame is discarded until a fresh timestamp begins.
		resyncPending = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for its
		// timestamp.
		if (syncTimecode != -1 &&  rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		return adjTimecode;
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket pkt, boolean keyFrame)
	{
		if(this.convertToLengthPrefixed)
			pkt.h264StartCodesToLengths();
		
		RTPPacket sendPacket = null;
		
		// Suppose previousTimecode is 3000, the held frame has 9000 and the new frame has 6000.
		// The held frame is sent with timecode 4500 and offset conv(9000) minus conv(4500).
		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			
			long lastTimestamp = sendPacket.getTimecode();
			long newTimestamp = pkt.getTimecode();
			
			if (newTimestamp < lastTimestamp)
			{
				long newInvTimestamp = newTimestamp;
				long lastInvTimestamp = lastTimestamp;
				
				if (previousTimecode != -1)
					newInvTimestamp = (previousTimecode + newTimestamp)/2;
				
				int timescale = rtpTrack.getTimescale();
				long adjNewInvTimestamp = rtcpHandler.convertTimeSyncTimecode(newInvTimestamp, timescale);
				long adjLastInvTimestamp = rtcpHandler.convertTimeSyncTimecode(lastInvTimestamp, timescale);

				sendPacket.setTimecode(newInvTimestamp);
				sendPacket.setTimeoffset(adjLastInvTimestamp-adjNewInvTimestamp);
			}
		}
		
		// The first call only stores the frame and sends nothing.
		previousPacket = pkt;
		if (sendPacket != null)
		{
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(rtpTrack, sendPacket, keyFrame);
		}
	}
	
}
