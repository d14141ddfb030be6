/*
 * Reassembles MPEG audio frames from RTP packets that carry a four-byte header holding a fragment
 * offset, and writes each complete frame to the track. A zero offset starts a new frame whose
 * length comes from the MP3 header. A nonzero offset appends to that frame only when the sequence
 * numbers have no gap. A frame is written once its gathered size reaches that length, stamped
 * through the RTCP handler that handleRTCPPacket feeds.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    private RTPSequence sequence = new RTPSequence();

    /**
     * Holds the latest RTP timestamp value, or -1 before the first RTP packet; getAdjTimecode
     * reports -1 while it is unset.
     */
    private long timecode = -1;
    private RolloverLong timestamp = new RolloverLong(32);
    
	/**
	 * Holds the frame being assembled. createPacket reuses it, so every fragment of a frame keeps
	 * the timecode of the fragment that created it.
	 */
	private RTPPacket packet = null;
    private long lastSequenceNumber = -1;

    /**
     * True until a fragment with offset zero arrives, and true again after a sequence gap; while
     * set, continuation fragments are dropped.
     */
    private boolean waitingForSync = true;
    /**
     * Holds the expected frame length including the four header bytes, or -1 when no frame start
     * has been parsed.
     */
    private int frameSize = -1;
	
	public RTPDePacketizerRFC2250MP3()
	{
	}
	
	@Override
	public void init(RTPContext connectionContext, RTPDePacketizerItem depacketizerItemContext)
	{
		super.init(connectionContext, depacketizerItemContext);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(35 * 7, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type has the expected prefix and whose
	 * RTP map type is 14; a null sample type is rejected.
	 */
	public boolean canHandle( RTPTrack rtpTrack)
	{
        if (!rtpTrack.isAudio())
            return false;
		String sTypeInfo= rtpTrack.getSampleType();
		if (sTypeInfo == null || !sTypeInfo.toLowerCase().startsWith(FileChunk.replace(49 - 21, "")))
			return false;
		int mapType = rtpTrack.getRTPMapType();
		if (mapType != 14)
			return false;
		
		return true;
	}
	
	/**
	 * Packets that fail the SSRC check are ignored. The rest reach rtcpHandler, whose time sync
	 * state decides whether handleRTPPacket may write frames.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
	    if (debugLog)
	    {
            int dumplen = Math.min(len,16);
	        WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 35 + 19)+rtpTrack.getTrackId()+""+len+FileChunk.replace(15 * 7, "")+DebugUtils.formatBytesShort(buffer,offset,dumplen)+"");
	    }
		
		if (!checkRTCPSSRC(remoteAddress,rtpTrack,buffer,offset,len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, len);
	}
	

	/**
	 * Creates a packet only when none is pending; otherwise the given timecode is ignored and the
	 * pending packet is returned.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
            packet.setType(8);
            packet.setCodec(2);
            packet.setFrameType(15);
            packet.setTimecode(timecode);
		}
		
		return packet;
	}	

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
		    int dumplen = Math.min(len,16);
		    WMSLoggerFactory.getLogger(null).info(FileChunk.replace(109 + 17, "")+rtpTrack.getTrackId()+""+len+FileChunk.replace(57 * 23, "")+DebugUtils.formatBytesShort(buffer,offset,dumplen)+"");
		}
		
		// The receiver report handler sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, buffer, offset, len))
			return;

		len = removeRTPPadding(buffer, offset, len);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

        // Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which is passed through the
        // RolloverLong before it becomes the timecode.
        long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
        this.timestamp.set(rtpTimestamp);
        timecode = this.timestamp.get();
        int timeScale = rtpTrack.getTimescale();
        setAudioCodecId(rtpTrack, 2);
        
		try
		{
			int off, rfcOffset;
        	
            off = skipRTPExtensions(buffer,offset,len,12);
            
            // audio-specific header: 16 bits MBZ followed by a 16 bit fragment offset
            
            off+=2;
            // Bytes 2 and 3 of the audio header give where this payload sits within its frame;
            // zero marks a frame start.
            rfcOffset = BufferUtils.byteArrayToInt(buffer, offset+off,2);
            off+=2;
            RTPPacket framePacket = null;
            if (rfcOffset > 0)
            {
                if (!waitingForSync)
                {
                    // After a gap, waitingForSync is set and fragments are dropped until the next
                    // frame start resets the state.
                    if (sequence.longValue() != (lastSequenceNumber+1))
                    	waitingForSync = true;
                    else
                    {
                        framePacket = createPacket(this.timestamp.get());
                        int sampleLen = len-off;
                        framePacket.addFragment(new PacketFragment(buffer, offset+off, sampleLen));
                    }
                }
            }
            else
            {
            	waitingForSync = false;
                frameSize = -1;
                packet = null;

                byte[] sData = new byte[4];
                System.arraycopy(buffer, offset+off, sData, 0, sData.length);
                MP3HeaderData frameHeader = new MP3HeaderData();
                // Reads the first four payload bytes as an MP3 header. A zero result means no sync
                // word, so frameSize stays -1 and nothing is written before a later frame start
                // parses.
                int mp3SyncWord =  MP3BufferedDecoder.syncHeader((byte)0, sData,frameHeader);
                if (mp3SyncWord != 0)
                {
                	MP3BufferedDecoder.decodeHeader(mp3SyncWord, 0, frameHeader);
                    // Adds 4 because the gathered fragments begin at the header. Example: a
                    // computed 417 gives 421, so a 300-byte first fragment waits and a contiguous
                    // 121-byte continuation completes the frame.
                    frameSize = MP3BufferedDecoder.calculateFrameSize(frameHeader)+4;
                    
                    framePacket = createPacket(this.timestamp.get());
                    int sampleLen = len-off;
					framePacket.addFragment(new PacketFragment(buffer, offset+off, sampleLen));
                }
            }
            
            if (framePacket != null && frameSize != -1)
            {
            	// Until RTCP time sync is ready, the pending frame is discarded rather than kept.
            	boolean hasRTCP = rtcpHandler.isTimeSyncReady(rtpTrack,this.packet.getTimecode());
            	if (!hasRTCP)
            	{
            		this.packet = null;
            		this.frameSize = -1;
            		if (!hasRTCP)
            			checkRTCPMissingWarning();
            	}
				else if (framePacket.getSize() >= this.frameSize)
				{
					long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timeScale);
					if (debugLog)
						framePacket.setDebugLog(true);
					framePacket.write(rtpTrack,adjTimestamp);
					this.packet = null;
					this.frameSize = -1;
				}
            }
			
			// Updated for every packet that gets this far, including dropped fragments, so the gap
			// check compares consecutive received packets.
			lastSequenceNumber = sequence.longValue();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -26 - -18)+ex.toString());
		}
	}
	
    public void startup(RTPTrack rtpTrack)
    {
    	rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {
    }
    
	/**
	 * Returns -1 before any RTP packet or while time sync is not ready; otherwise converts the
	 * latest timestamp with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track,timecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}

}
