/*
 * Turns each incoming RTP audio packet of one of two sample types into one RTPPacket and writes it
 * to the track once RTCP time sync is ready. canHandle picks codec id 7 or 8 from the track's
 * sample type. handleRTPPacket filters by source, strips padding and any header extension, extends
 * the 32-bit RTP timestamp through a rollover counter, and maps the channel count and timescale to
 * frame-type flags. RTCP packets pass the same source filter and then go to the shared
 * RTCPHandler, whose listeners startup registers.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (this.debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 3 * 49));
	}
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the latest extended RTP timestamp; it stays -1 until the first accepted packet, which
	 * getAdjTimecode checks for.
	 */
	private long timecode = -1;
	/**
	 * Set up for 32-bit values; each packet's raw timestamp is fed in and the extended value is
	 * read back.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);    

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	private boolean enabled = true;
	
	private int codecId = 0;
	
    /**
     * Returns true only for audio tracks whose lowercased sample type starts with one of two
     * prefixes. As a side effect it stores the matching codec id, which handleRTPPacket uses
     * later.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
    	if (rtpTrack.isAudio())
    	{
    		String sampleType = rtpTrack.getSampleType();
        	if (sampleType != null)
        	{
        		boolean canHandle = false;
        		if (sampleType.toLowerCase().startsWith(Base64.getChars("", 63 * 31)))
        		{
        			codecId = 7;
        			canHandle = true;
        		}
        		else if (sampleType.toLowerCase().startsWith(Base64.getChars("", 405 / 102)))
        		{
        			codecId = 8;
        			canHandle = true;
        		}
        		return canHandle;
        	}
    	}
    	return false;
    }
	
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int start, int bytes)
	{
		if (this.debugLog)
		{
			int decodeBytes = Math.min(bytes, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 287 / 42) + rtpTrack.getTrackId() + "" + bytes + FileChunk.replace(69 - 68, "") + DebugUtils.formatBytesShort(buffer, start, decodeBytes)+"");
		}

		if (!checkRTCPSSRC(sourceAddress, rtpTrack, buffer, start, bytes))
			return;

		rtcpHandler.handleRTCPPacket(sourceAddress, rtpTrack, buffer, start, bytes);
	}

	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int start, int bytes)
	{
		if (this.debugLog)
		{
			int decodeBytes = Math.min(bytes, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-65 - 50, "") + rtpTrack.getTrackId() + "" + bytes + Base64.getChars("", 23 * 5) + DebugUtils.formatBytesShort(buffer, start, decodeBytes)+"");
		}
		
		// Receiver-report statistics see every packet, including the ones that the source check
		// below then drops.
		receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, buffer, start, bytes);

		if (!checkRTPSSRC(sourceAddress, rtpTrack, buffer, start, bytes))
			return;

		bytes = removeRTPPadding(buffer, start, bytes);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, start, bytes);
		
		long timecodeVal = BufferUtils.byteArrayToLong(buffer, start + 4, 4);
		timecodeRollover.set(timecodeVal);
		timecode = timecodeRollover.get();

		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		// A missing or non-positive channel count is treated as one channel.
		if (channelCount <=0)
			channelCount = 1;

		// set stream codecs id
		setAudioCodecId(rtpTrack, this.codecId);
		try
		{
			// mByte_V_P_X_CC    6-7:version  (2)
			//                   5:padding  (0)  
			//                   4:header extension  (0)  
			//                   0-3: csrc Count (0)   
			// num bytes header
			int headerSize = 12; 
			
			headerSize = skipRTPExtensions(buffer, start, bytes, headerSize);			

			// TODO: CSRC count
			
			int frameTypeBlank = 0;
			
			// Fallback when canHandle set no id: the id is worked out again from the sample type
			// and is then used for the packet's codec field.
			if (this.codecId <=0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
	        		if (sampleType.toLowerCase().startsWith(FileChunk.replace(1022 / 209, "")))
	        			codecId = 7;
	        		else if (sampleType.toLowerCase().startsWith(Base64.getChars("", 41 * 19)))
	        			codecId = 8;
				}
			}	
			
			// In normal flow currentPacket is null at the start of each call, so every RTP packet
			// becomes its own RTPPacket with one fragment.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);
				// The low bits hold 2 plus the channel count minus one. The high bits hold a rate
				// class from the timescale: above 22050 adds 0x0C, above 11025 adds 0x08 and above
				// 8000 adds 0x04. Stereo at 44100 gives 3 | 0x0C = 15, and mono at 8000 gives 2.
				int flags = 2+(channelCount-1);
				if (timescale > 22050)
					flags = (byte) (flags | 0x0C);
				else if (timescale > 11025)
					flags = (byte) (flags | 0x08);
				else if (timescale > 8000)
					flags = (byte) (flags | 0x04);
				currentPacket.setFrameType(flags);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The payload is everything after the fixed header and any extension, up to the length
			// left after padding was removed.
			PacketFragment fragment = new PacketFragment(buffer, start+headerSize+frameTypeBlank, bytes-(headerSize+frameTypeBlank));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Until RTCP time sync is ready the packet is discarded, not queued, and only the
			// missing-RTCP warning check runs.
			boolean timecodeReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (timecodeReady)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);    			
				
				// Set the producer debug log status to true when logging is enabled
				if (debugLog)
				{
					currentPacket.setDebugLog(true);
				}
				currentPacket.write(rtpTrack, adjTimecode);
			}
			else if (!timecodeReady)
			{
				checkRTCPMissingWarning();
			}
			
			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
			// Errors are logged only at debug level, and the packet is dropped.
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 21 * 41) + e.toString());
		}
	}
	
	/**
	 * Registers the generic RTCP listener with this object as its timecode provider, then any
	 * listener class configured for the application instance.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the latest timestamp converted to sync time, or -1 before the first packet or while
	 * sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		}
		
		return -1;
	}
}
