/*
 * Rebuilds MPEG video pictures by grouping consecutive RTP packets that share a timestamp into one
 * pending packet. A packet with a new timestamp closes the pending group. Unless it is the very
 * first group, its codec configuration is extracted once and sent to the track, and the group is
 * formatted by MPEG2Utils. It is then written with an RTCP-converted timestamp. Each packet's MPEG
 * video header is then parsed for picture type and length, and the payload after it joins the new
 * group.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first group is closed; that first group is discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Holds the codec configuration, taken from the first closed group that yields it and reused
	 * for every later group.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared once the configuration has been sent to the track, so it is written only once.
	 */
	private boolean codecConfigPending = true;
	
	private String dumpFilePath = FileChunk.replace(47 * 29, "");
	/**
	 * When true, init deletes any existing dump file and each written group's fragments are
	 * appended to it.
	 */
	private boolean dumpEnabled = false;
		
	public RTPDePacketizerRFC2250MPEG2()
	{
	}
	
	@Override
	public void init(RTPContext connectionContext,RTPDePacketizerItem depacketizerItemContext)
	{
		super.init(connectionContext, depacketizerItemContext);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(49 * 47, ""));
			
		if (dumpEnabled)
		{
			try
			{
				File dumpFile = new File(dumpFilePath);
				if (dumpFile.exists())
					dumpFile.delete();
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Accepts only video tracks whose lower-cased sample type has the expected prefix; unlike the
	 * audio case, no RTP map type is checked.
	 */
	public boolean canHandle( RTPTrack rtpTrack)
	{
        if (!rtpTrack.isVideo())
            return false;
		String sTypeInfo = rtpTrack.getSampleType();
		if (sTypeInfo == null || !sTypeInfo.toLowerCase().startsWith(FileChunk.replace(58 - -33, "")))
			return false;
 		
		return true;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
        if (debugLog)
        {
            int dumplen = Math.min(len,16);
            WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(771 / 150, "")+rtpTrack.getTrackId()+""+len+Base64.getChars("", 768 / 122)+DebugUtils.formatBytesShort(buffer,offset,dumplen)+"");
        }
        
		if (!checkRTCPSSRC(remoteAddress,rtpTrack,buffer,offset,len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, len);
	}
	
	/**
	 * Returns the pending packet, creating one with the given timecode and a default frame type
	 * only when none exists.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
            packet.setType(9);
            packet.setCodec(11);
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
	        WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(61 * 53, "")+rtpTrack.getTrackId()+""+len+FileChunk.replace(3 * 59, "")+DebugUtils.formatBytesShort(buffer,offset,dumplen)+"");
	    }
		
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, buffer, offset, len))
			return;

		len = removeRTPPadding(buffer, offset, len);
		
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

        long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
        this.timestamp.set(rtpTimestamp);
        int timeScale = rtpTrack.getTimescale();
        setVideoCodecId(rtpTrack, 11);
        
        // Packets with equal timecodes belong to the same picture group.
        timecode = this.timestamp.get();
        
        // A different timestamp closes the pending group before this packet is parsed, even if
        // this packet later proves too short to add data.
        if (packet == null || packet.getTimecode()==timecode)
        	createPacket(timecode);
        else
        {
        	if(!firstPacket)
        	{
	        	// Converts the closed group's own timecode, not the new packet's, into the
	        	// RTCP-synchronized timeline.
	        	long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
	        	
	        	if (codecConfig == null)
	        	{
	        		// Extraction is retried on each closed group until it returns non-null; groups
	        		// closed before that are not written.
	        		codecConfig = MPEG2Utils.extractCodecBytes(packet);
	        		if (codecConfig != null)
	        		{
	        			MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig,0,codecConfig.length);
		        		if (codecConfigInfo != null)
		        		{
		        			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(35 * 5, "") + codecConfigInfo.toString());
		        		}
	        		}
	        	}
	        	
	        	if (codecConfig != null && codecConfigPending)
	        	{
	        		// The track config is set and the sent-metadata flag reset before the config
	        		// is written with the group's adjusted timestamp.
	        		rtpTrack.setCodecConfig(codecConfig);
    				rtpTrack.getStream().resetSentMetadataFlag();
	        		RTPUtils.writeCodecConfig(rtpTrack, 11, adjTimestamp, codecConfig);
	        		codecConfigPending = false;
	 			}
	        	
	        	boolean ret = MPEG2Utils.formatPacket(packet, codecConfig);
	        	
	        	if (codecConfig != null && ret)
	        	{
					packet.write(rtpTrack, adjTimestamp);
					
					if (dumpEnabled)
					{
						try
						{
							File dumpFile = new File(dumpFilePath);
							// Seeks to the current file length so each group is appended after the
							// earlier ones; any error is swallowed.
							RandomAccessFile raf = new RandomAccessFile(dumpFile, Base64.getChars("", 63 * 19));
							long fileSize = raf.length();
							raf.seek(fileSize);
							for (IPacketFragment fragment : packet.getFragments())
							{
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							raf.close();
						}
						catch(Exception e) {}
					}
	        	}
        	}
        		
			// The closed group is dropped whether or not it was written, and a fresh one starts
			// for the new timecode.
			firstPacket = false;
        	packet = null;
        	
        	createPacket(timecode);
        }
        
		try
		{
			int off;
			
			int hasExtensionHeader = 0;
            int sampleOffset = 0;
        	
            // The payload at off begins with a four-byte MPEG video-specific header. Bit 2 of its
            // first byte says whether a four-byte extension header follows.
            off = skipRTPExtensions(buffer,offset,len,12);
            
            // MPEG video-specific header
            
            hasExtensionHeader = ((buffer[offset+off+sampleOffset] >> 2 & 1) == 1) ? 1 : 0;
            sampleOffset++;
            
            // Each step checks that the next header byte lies inside len. A packet too short for
            // its headers returns without adding data.
            if (off+(++sampleOffset) >= len)
            	return;
            
            int F = ((buffer[offset+off+sampleOffset] >> 7) & 1) == 1 ? 1 : 0;
            int P = ((buffer[offset+off+sampleOffset] >> 6) & 1) == 1 ? 1 : 0; 
            int T = ((buffer[offset+off+sampleOffset] >> 5) & 1) == 1 ? 1 : 0;
            int I = ((buffer[offset+off+sampleOffset] >> 4) & 1) == 1 ? 1 : 0;
            int B = ((buffer[offset+off+sampleOffset] >> 3) & 1) == 1 ? 1 : 0;
            // The picture type is the low three bits of the third header byte.
            int picType = ((int)buffer[offset+off+sampleOffset]) & 0x07;
            
            if (off+(++sampleOffset) >= len)
            	return;
            
            int S = ((buffer[offset+off+sampleOffset] >> 7) & 1) == 1 ? 1 : 0;
            int EBt = ((int)buffer[offset+off+sampleOffset] >> 4) & 0x07;
            int L = ((buffer[offset+off+sampleOffset] >> 3) & 1) == 1 ? 1 : 0;
            int ELt = ((int)buffer[offset+off+sampleOffset]) & 0x07;
            
            // After this step sampleOffset is 4, so without an extension header the payload starts
            // four bytes after off.
            if (off+(++sampleOffset) >= len)
            	return;
            	
            if (hasExtensionHeader != 0)
            {
	            
	            // Bit 6 of the extension header's first and fourth bytes selects a variable-length
	            // block and an extra four-byte block.
	            int extensionDataBit = ((buffer[offset+off+sampleOffset+0] >> 6) & 1) == 1 ? 1 : 0;
	            int userDataBit = ((buffer[offset+off+sampleOffset+3] >> 6) & 1) == 1 ? 1 : 0;
	            
	            if ((sampleOffset+4)+off >= len)
	            	return;
	            sampleOffset+=4;

				if (userDataBit != 0)
				{
		            if ((sampleOffset+4)+off >= len)
		            	return;
		            sampleOffset+=4;
	            }
	            
				if (extensionDataBit != 0)
				{
					// Adds four times the byte's value, so a value of 3 skips 12 more bytes.
					sampleOffset += ((buffer[offset+off+sampleOffset] & 0xff) << 2);
		            if ((sampleOffset)+off >= len)
		            	return;
	            }
	            
            }
    	
            // Each packet of a group overwrites the frame type, so the group keeps the type from
            // its last parsed packet.
            if(packet != null)
            {
            	// picture coding type: I pictures become key frames, B and D pictures disposable frames
            	switch(picType)
            	{
	            	case 1:
	                {
	                	packet.setFrameType(1);
	                    break;
	                }
	                case 3:
	                case 4:
	                {
	                	packet.setFrameType(3);
	                    break;
	                }
	                default:
	                {
	                	packet.setFrameType(2);
	                    break;
	                }
            	}

				// Payload is added only once RTCP time sync is ready for the group's timecode;
				// until then the group stays empty.
				boolean hasRTCP = rtcpHandler.isTimeSyncReady(rtpTrack,packet.getTimecode());
				if (!hasRTCP)
				{
					if (!hasRTCP)
						checkRTCPMissingWarning();
				}
				else
				{
	                int lenMinusNal = len - (off+sampleOffset);
					if (lenMinusNal > 0)
						packet.addFragment(new PacketFragment(buffer,offset+off+sampleOffset,lenMinusNal));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 22 - 8)+ex.toString());
		}
	}
	
    /**
     * Reads the track's wait-for-first-end setting, then makes this object the timecode provider
     * for RTCP events before registering the handler.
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
