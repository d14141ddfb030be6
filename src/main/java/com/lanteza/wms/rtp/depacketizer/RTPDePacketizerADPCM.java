/*
 * Turns each RTP packet of an audio track into one output audio packet with codec id 1, timed
 * through the shared RTCP handler. handleRTPPacket updates receiver-report statistics, drops
 * packets from an unexpected SSRC, strips padding, tracks sequence numbers, extends the 32-bit
 * timestamp, then builds a packet whose header byte encodes channel count and sample rate. The
 * packet is written with a converted timecode once time sync is ready, otherwise dropped with a
 * missing-RTCP warning. startup registers an SDES event handler with the RTCP handler, and
 * getAdjTimecode converts the last seen timestamp.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence	rtpSequence = new RTPSequence();
	
	/**
	 * Stays -1 until the first RTP packet, which getAdjTimecode treats as no timecode.
	 */
	private long lastTimecode = -1;
	private RolloverLong	rtpTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);		
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 11 - -49));

	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean result = false;
		
		if (track.isAudio())
		{
			String st = track.getSampleType();
			if (st != null)
			{
				st = st.toLowerCase();
				if (st.startsWith(FileChunk.replace(25 * 53, "")))
					result = true;
			}
		}
		
		return result;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(1358 / 233, "")+track.getTrackId()+""+length+FileChunk.replace(67 + 72, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}

		// RTCP from a source other than the expected SSRC is ignored.
		if (!this.checkRTCPSSRC(addr,track,buffer,offset,length))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(addr,track,buffer,offset,length);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(562 / 175, "")+track.getTrackId()+""+length+FileChunk.replace(19 - 12, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check then rejects.
		this.receiverReportHandler.handleRTPPacket(addr, track, buffer, offset, length);
		
		if (!this.checkRTPSSRC(addr,track,buffer,offset,length))
		{
			return;
		}
		
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(track, buffer, offset, length);
		
		// The RTP timestamp sits at bytes 4 to 7; the rollover keeps it increasing across 32-bit
		// wraparound.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rtpTimestamp.set(timecode);
		lastTimecode = rtpTimestamp.get();
		
		int timescale = track.getTimescale();
		
		int numChannels = track.getChannelCount();
		
		setAudioCodecId(track,1);
		
		try
		{
			int pos = skipRTPExtensions(buffer,offset,length,12);
			int totalLen = 0;
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(1);
				
				// The low bits come from the channel count, mono 2 and stereo 3, and the rate adds
				// 12, 8 or 4: 16000 Hz stereo gives 3|8 = 0x0B, while 8000 Hz mono stays 2.
				int v = 2 + (numChannels - 1);
				
				// 44100 11025 22050 8000
				if (timescale > 22050) v = (byte)(v|12);
				else if (timescale > 11025) v = (byte)(v|8);
				else if (timescale > 8000) v = (byte)(v|4); 
				
				System.out.println(Base64.getChars("", 1048 / 167) + timescale + "" + numChannels + "" + Integer.toHexString(v&0xFF));
				
				currentPacket.setFrameType(v);
				currentPacket.setTimecode(rtpTimestamp.get());
			}
			
			// totalLen is 0, so the fragment is the whole payload after header and extensions, up
			// to the padding-trimmed length.
			PacketFragment fragment = new PacketFragment(buffer, offset+pos+totalLen,length-(pos+totalLen));
			
			currentPacket.addFragment(fragment);

			fragmentCount++;
			
			// Packets that arrive before sync is ready are not buffered; they are dropped below.
			boolean ready = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (ready)
			{	
				long outTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(track, outTimecode);
				
			}
			else
			{
				if (!ready)
				{
					checkRTCPMissingWarning();
				}
			}
			
			
			// Reset after every packet, written or not, so each RTP packet becomes exactly one
			// output packet.
			currentPacket = null;
			fragmentCount = 0;
			
		}
		catch(Exception e)
		{
			// Failures are logged at debug level and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 55 - 52)+e.toString());
		}
		
	}

	public void startup(RTPTrack track)
	{
		// The provider is set before the listener is registered, so the handler has it by the time
		// SDES arrives; calling startup twice registers the handler twice.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
	
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any RTP packet and while sync is not yet ready.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				long outTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
				return outTimecode;
			}
		}
		
		return -1;
	}

}
