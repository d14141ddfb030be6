/*
 * Turns each RTP packet of an audio track into one outgoing packet. After the SSRC check, padding
 * removal and sequence and timestamp tracking, the payload past any header extension and trailing
 * pad bytes becomes the single fragment of a new RTPPacket. That packet is stamped with the RTP
 * timestamp and tagged with audio codec id 11. It is written with a converted timecode only when
 * RTCP time sync is ready; otherwise it is discarded after the missing-RTCP warning check. startup
 * registers this object as the timecode provider for RTCP events.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
														
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * True while the timescale warning has not been logged yet; it is cleared after the first
	 * warning, so the warning appears once per instance.
	 */
	private boolean rateWarningLogged = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 82 - 50));
	}
	
	public boolean canHandle(RTPTrack track)
	{	
		if (!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		
		if (sampleType == null || !sampleType.toLowerCase().startsWith(FileChunk.replace(53 * 63, "")))
			return false;
		
		return true;	
	}
		
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(33 * 27, "") + track.getTrackId() + "" + len  + FileChunk.replace(35 * 3, "") + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddress, track, packet, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(25 + 11, "") + track.getTrackId() + "" + len  + FileChunk.replace(125 - 115, "") + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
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
		
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();

		setAudioCodecId(track, 11);
		
		try
		{
			int frameOffset = skipRTPExtensions(packet, offset, len, 12);
			
			int frameLen = 0;
			
			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				
				// Frame type grows with the channel count: one channel gives 2, two channels give
				// 3.
				int frameType=2 + (channelCount - 1);
				
				// Any timescale other than 16000 draws the warning, but the packet is still built
				// and sent.
				if(timescale != 16000 && rateWarningLogged)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(36 + 20, ""));
					rateWarningLogged = false;
				}
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timestamp.get());
			}
			
			// test for end padding marker (0xff,0x7f)
			int endPadding = 0;
			// Scans at most the last two bytes, starting from the end: an ending of 0x7f,0xff
			// counts 2, 0xff,0xff counts 2, a final 0x7f counts 1 and stops, and any other final
			// byte counts 0.
			for(int i=1;i<3;i++)
			{
				if(packet[offset+len-i]==(byte)0xff || packet[offset+len-i]==(byte)0x7f)
				{
					endPadding++;
					if(packet[offset+len-i]==(byte)0x7f)
						break;
				}
				else
				{
					break;
				}
			}
			// The fragment covers the payload minus extensions and end padding: len 60, payload
			// offset 12 and 2 pad bytes give 46 bytes starting at offset + 12.
			PacketFragment fragment = new PacketFragment(packet, offset + frameOffset + frameLen, len - (frameOffset + frameLen + endPadding));
			currentPacket.addFragment(fragment);
			
			fragmentCount++;

			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			
			if (!timeSyncReady)
				checkRTCPMissingWarning();
			else
			{
				// Converts timestamp.get(), which is the same value just stored as the packet's
				// timecode.
				long outgoingTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

				if (debugLog) 
					currentPacket.setDebugLog(true);
				
				currentPacket.write(track,outgoingTimecode);
			}
			// Cleared whether or not the packet was written, so a packet that arrives before time
			// sync is lost. An exception before this line leaves currentPacket set, and the next
			// packet's fragment is added to it.
			currentPacket = null;
			fragmentCount=0;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 55 * 3) + e.toString());
		}

	}
	
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{

	}

	public long getAdjTimecode(RTPTrack track)
	{
		if(lastTimecode == -1)
			return -1;
		
		if(!rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}
	
}
