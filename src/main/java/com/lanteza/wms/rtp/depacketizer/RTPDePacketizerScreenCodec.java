/*
 * Reassembles a screen video codec from RTP. The first payload byte holds start and end flags, a
 * frame type and a field that selects codec id 3 or 6. Payloads are appended to one packet from a
 * start-flagged packet through an end-flagged one. A sequence gap discards the partial frame until
 * the next start flag. At the end flag the frame is written with its RTCP-converted timecode if
 * time sync is ready; otherwise it is dropped with a missing-RTCP warning.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	  
	private boolean waitForKeyFrame = false;
	private RTPPacket packet = null;
	private long lastSequence = -1;
	/**
	 * Set to true by a sequence gap or on the first packet, and cleared by a start-flagged packet.
	 */
	private boolean needsFrameStart = true;
	
	public RTPDePacketizerScreenCodec()
	{
		super();
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(427 / 69, ""));
	}	
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.getChars("", 22-7)))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 59 * 27)+rtpTrack.getTrackId()+""+length+Base64.getChars("", -22 - 6)+DebugUtils.formatBytesShort(buffer, offset, debugCount)+"");
		}
		if (!checkRTCPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, buffer, offset, length);
	}

	private final void clearPacket()
	{
		this.packet = null;
	}
		
	/**
	 * The frame is created once, so the codec and frame type come from its first payload.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int kfs, int ft)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(kfs==0 ? 3 : 6);
			packet.setFrameType(ft);
			packet.setTimecode(timecode);
		}
		return packet;
	}	
	
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 1462 / 216)+rtpTrack.getTrackId()+""+length+FileChunk.replace(-5 - -56, "")+DebugUtils.formatBytesShort(buffer, offset, debugCount)+"");
		}
		receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack, buffer, offset, length);
		if (!checkRTPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;
		
		int packetSize = removeRTPPadding(buffer, offset, length);
		sequence.handleRTPPacket(rtpTrack, buffer, offset, packetSize);
	    long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
	    timestamp.set(rtpTimecode);
	    // syncTimecode advances on every packet, including packets that are later discarded.
	    syncTimecode = timestamp.get();
		int timescale = rtpTrack.getTimescale();
	    
		try
		{
			int index = skipRTPExtensions(buffer, offset, packetSize, 12);
			
			// For a first byte of 0x62, startBit and endBit are both 1, frameType is 0 and kfs is
			// 1, so codecId is 6.
			int startBit 	= ((buffer[offset+index+0] & 0x40) == 64) ? 1 : 0;
			int endBit 		= ((buffer[offset+index+0] & 0x20) == 32) ? 1 : 0;
			int frameType 	= ((buffer[offset+index+0] >> 3) & 0x3);
			int kfs			= ((buffer[offset+index+0] >> 1) & 0x3);
			int codecId 	= kfs==0 ? 3 : 6;
			// skip the two-byte payload header
			index += 2;
			
			setVideoCodecId(rtpTrack, codecId);
			
			if (lastSequence == -1 || lastSequence + 1 != sequence.longValue())
				needsFrameStart = true;
			
			// A start-flagged packet discards any leftover partial frame and begins a new one.
			if (needsFrameStart)
			{
				if (startBit == 1)
				{
					needsFrameStart = false;
					clearPacket();
				}
			}
			
			if (needsFrameStart)
			{
				clearPacket();
			}
			else
			{
				RTPPacket rtpPacket = getOrCreatePacket(timestamp.get(), kfs, frameType);
				rtpPacket.addFragment(new PacketFragment(buffer, offset+index, packetSize-index));
			}
			
			if (packet != null && endBit==1)
			{				
				// A completed frame is dropped, not buffered, when RTCP sync is not yet ready for
				// its timecode.
				boolean isTimeSync = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				
				if (!isTimeSync)
				{
					clearPacket();
					if (!isTimeSync)
						checkRTCPMissingWarning();
				}
				else
				{
					// The write uses the current packet's timestamp, converted to the sync clock.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(rtpTrack, adjTimecode);
					clearPacket();
				}
			}
			
			// The sequence is recorded even for discarded packets, so the next packet is checked
			// against this one.
			lastSequence = sequence.longValue();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -53 - -10)+e.toString());
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		waitForKeyFrame = rtpTrack.isWaitForFirstEnd();
		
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
		if (syncTimecode != -1 &&  rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		return adjTimecode;
	}
	

}
