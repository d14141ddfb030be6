/*
 * Rebuilds MPEG-4 video frames by collecting the payload of consecutive RTP packets that share a
 * timestamp into one pending packet. A packet with a new timestamp closes that group. Apart from
 * the very first group, the codec configuration is obtained once and sent to the track. The group
 * is then formatted by MPEG4Utils and written with an RTCP-converted timestamp. There is no
 * payload header, so everything after the RTP header is collected.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first group closes; that group is never written.
	 */
	private boolean firstPacket = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared once the configuration has been sent to the track, so it is written only once.
	 */
	private boolean codecConfigPending = true;
	
	public RTPDePacketizerRFC3106MPEG4()
	{
	}
	
	@Override
	public void init(RTPContext connectionContext,RTPDePacketizerItem depacketizerItemContext)
	{
		super.init(connectionContext, depacketizerItemContext);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 120 / 34));
	}
	
	/**
	 * Accepts only video tracks whose lower-cased sample type has the expected prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle( RTPTrack rtpTrack)
	{
        if (!rtpTrack.isVideo())
            return false;
		String sTypeInfo= rtpTrack.getSampleType();
		if (sTypeInfo == null || !sTypeInfo.toLowerCase().startsWith(FileChunk.replace(-34 - -58, "")))
			return false;
		return true;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
        if (debugLog)
        {
            int dumplen = Math.min(len,16);
            WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(812 / 143, "")+rtpTrack.getTrackId()+""+len+FileChunk.replace(41 * 11, "")+DebugUtils.formatBytesShort(buffer,offset,dumplen)+"");
        }
        
		if (!checkRTCPSSRC(remoteAddress,rtpTrack,buffer,offset,len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, len);
	}
	
	/**
	 * Returns the pending packet, creating one with the given timecode only when none exists.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
            packet.setType(9);
            packet.setCodec(10);
            packet.setFrameType(2);
            packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
	    if (debugLog)
	    {
            int dumplen = Math.min(len,16);
	        WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-56 - 44, "")+rtpTrack.getTrackId()+""+len+FileChunk.replace(1022 / 147, "")+DebugUtils.formatBytesShort(buffer,offset,dumplen)+"");
	    }
		
		// The receiver report handler sees every packet, including those the SSRC check rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, buffer, offset, len))
			return;

		len = removeRTPPadding(buffer, offset, len);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

        long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
        this.timestamp.set(rtpTimestamp);
        int timeScale = rtpTrack.getTimescale();
        setVideoCodecId(rtpTrack, 10);
        timecode = this.timestamp.get();
        
        // A different timestamp closes the pending group before this packet's payload is added to
        // a fresh one.
        if (packet == null || packet.getTimecode()==timecode)
        	createPacket(timecode);
        else
        {
        	if(!firstPacket)
        	{
	        	// Uses the closed group's own timecode, converted through the RTCP mapping with
	        	// the track timescale.
	        	long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
	        	
	        	if (codecConfig == null)
	        	{
	        		if (codecConfig == null)
	        			codecConfig = rtpTrack.getConfigBytes();
	        		if (codecConfig == null)
	        			codecConfig = MPEG4Utils.extractCodecBytes(packet);
	        		
	        		if (codecConfig != null)
	        		{
	        			MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig,0,codecConfig.length);
		        		if (codecConfigInfo != null)
		        		{
		        			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(563 / 81, "") + codecConfigInfo.toString());
		        		}
	        		}
	        	}
	        	
	        	// The track config is set and the sent-metadata flag reset before the config is
	        	// written with the group's adjusted timestamp.
	        	if (codecConfig != null && codecConfigPending)
	        	{
	        		rtpTrack.setCodecConfig(codecConfig);
    				rtpTrack.getStream().resetSentMetadataFlag();
	        		RTPUtils.writeCodecConfig(rtpTrack, 10, adjTimestamp, codecConfig);
	        		codecConfigPending = false;
	 			}
	        	
	        	boolean ret = MPEG4Utils.formatPacket(packet, codecConfig);
	        	
	        	// A group is written only when configuration is known and formatting succeeded.
	        	if (codecConfig != null && ret)
					packet.write(rtpTrack, adjTimestamp);
        	}
        		
			// The closed group is dropped whether or not it was written.
			firstPacket = false;
        	packet = null;
        	
        	createPacket(timecode);
        }
		
		try
		{
			int off;
			
            int sampleOffset = 0;
        	
            // sampleOffset stays 0, so the whole payload after the 12-byte header and any
            // extension is added.
            off = skipRTPExtensions(buffer,offset,len,12);

            if(packet != null)
            {
	            int lenMinusNal = len - (off+sampleOffset);

				// Payload is added only once RTCP time sync is ready for the group's timecode, and
				// only when at least one byte remains.
				boolean hasRTCP = rtcpHandler.isTimeSyncReady(rtpTrack,packet.getTimecode());
				if (!hasRTCP)
				{
					if (!hasRTCP)
						checkRTCPMissingWarning();
				}
				else if (lenMinusNal > 0)
					packet.addFragment(new PacketFragment(buffer,offset+off+sampleOffset,lenMinusNal));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 53 * 7)+ex.toString());
		}
	}
	
    /**
     * Makes this object the timecode provider for RTCP events before registering the handler on
     * rtcpHandler.
     */
    public void startup(RTPTrack rtpTrack)
    {
    	waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
    	timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {
    }

	/**
	 * Returns -1 before any RTP packet or while time sync is not ready; otherwise converts the
	 * latest timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track,timecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
