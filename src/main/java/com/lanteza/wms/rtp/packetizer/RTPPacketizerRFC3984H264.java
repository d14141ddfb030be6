/*
 * Turns H.264 video packets arriving as FLV video tags into RTP payloads using the RFC 3984
 * packetization modes, and builds the SDP describe text for the track. On the first packet,
 * handleAMFPacket reads a stream property and then uses one of two strategies from then on. The
 * single-optimization path packs a whole frame into one STAP-A packet when it fits, and otherwise
 * sends each NAL unit alone or as FU-A fragments. The multi-optimization path groups consecutive
 * small NAL units into STAP-A packets through pendingFragments and flushPendingFragments. AVC
 * config packets update the stored AVCC info, and later frames read their NAL length-prefix size
 * from it. Both paths queue payloads with addPendingBlock after an RTCP step, then hand them to
 * writePendingBlocks.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Limit on the bytes placed after the 12 reserved header bytes of one payload, including
	 * STAP-A and FU-A header bytes; a NAL unit larger than this is split into FU-A fragments.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * NAL units of the current frame waiting to be packed by flushPendingFragments, each held as a
	 * buffer, offset and length.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Used only by the multi path: true spreads an oversize NAL unit evenly over its FU-A
	 * fragments, false fills each fragment to the maximum and leaves the remainder for the last
	 * one.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and summed NAL bytes of pendingFragments, used for the STAP-A size check; callers
	 * reset both to zero after each flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the latest frame; -1 until the first frame is handled.
	 */
	protected long lastTimecode = -1;
	/**
	 * Selects the single-optimization path; a stream property can override it, but only on the
	 * first packet, when inited is still false.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
		 
	/**
	 * Results of parsing the latest AVC config packet; h264CodecConfigInfo supplies the NAL
	 * length-prefix size, and both stay null until a config packet arrives.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
    
    
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range 96–127 and is used both when writing
		// packets and in the SDP text.
		sdpTypeId = 97;
	}

	/**
	 * Reads the optimization property only on the first call, so later changes to the property
	 * have no effect; a null stream or missing properties keep the default of true.
	 */
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long timecode)
	{
		if(!inited)
		{
			if (stream != null)
			{
				WMSProperties tprops = stream.getProperties();
				if (tprops != null)
				{
					singleOptimization = tprops.getPropertyBoolean(Base64.getChars("", 48 - -57), singleOptimization);
				}
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outStream, stream, streamTrack, amfPacket, timecode);
		return handleAMFPacketMultiOptimization(outStream, stream, streamTrack, amfPacket, timecode);
	}
	
	
	/**
	 * Units larger than maxPacketSize become FU-A fragments, and smaller ones accumulate in
	 * pendingFragments until the next one would overflow a STAP-A packet. Whatever is still
	 * pending is flushed at the end of the frame, and then the queued blocks are written. Returns
	 * the sum of what sendRTCP and writePendingBlocks return.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(outStream, this, stream, streamTrack, amfPacket, timecode);

		try
		{
			// 9 bytes is the smallest usable tag: the 5-byte FLV video header plus a 4-byte NAL
			// length prefix.
			if (amfPacket.getSize() >= 9)
			{
				byte[] amfBuffer = amfPacket.getData();
				int amfBufferSize = amfPacket.getSize();
				int tagByte = amfPacket.getFirstByte();
				int codecByte = amfPacket.getSecondByte();

				// codec 7 = AVC; codec byte 1 carries NAL units
				if (FLVUtils.getVideoCodec(tagByte) == 7 && codecByte != 1)
				{
					// Other AVC packet types that are not 1 also land in this branch and produce
					// no packets.
					if (codecByte == 0) // config packet
					{
						// The AVCC record starts after the 5-byte FLV video header; storing the
						// decoded info here is what lets later frames read nalUnitLen.
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfBuffer, 5, amfBufferSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfBuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = streamTrack.getTimescale();
									
					// Example: a timecode of 1000 ms with a composition offset of 40 ms at a 90000
					// Hz timescale gives 1040 * 90000 / 1000 = 93600.
					long rtpTimestamp = timecode + FLVUtils.getVideoTimecodeOffset(amfBuffer);
					
		            // convert timebase from 1000 to rtp time base
					rtpTimestamp = rtpTimestamp * timeScale / 1000;
										
					if (lastTimecode != rtpTimestamp)
					{
						lastTimecode = rtpTimestamp;
					}
					
					// The length prefix defaults to 4 bytes until a config packet has been
					// decoded.
					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
					{
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;
					}
					
					int pos = 5;
					// Walks the length-prefixed NAL units that follow the FLV header. A zero or
					// negative length, or a unit running past the end of the buffer, stops the
					// walk and drops the rest of the frame.
					while (pos + nalUnitLen <= amfBufferSize)
					{
						int nalUnitSize = BufferUtils.byteArrayToInt(amfBuffer, pos, nalUnitLen);
						pos += nalUnitLen;
						if (nalUnitSize <= 0)
							break;
						
						if ((pos + nalUnitSize) > amfBufferSize)
							break;
												
						if (nalUnitSize > maxPacketSize)
						{
						 	// RTP packets over max size. Fragment
							if(pendingCount>0)
							{
								// Queued small units are flushed before fragmenting so that
								// packets keep the NAL order of the frame.
								flushPendingFragments(outStream,pendingCount, pendingSize, rtpTimestamp);
								pendingCount = 0;
								pendingSize = 0;
							}
						 
							if(isBalanced)
							{
								int hdrLen = 2;
								int pktSize = maxPacketSize - hdrLen;
								// The original NAL header byte is replaced by two FU bytes, so
								// nalUnitSize-1 bytes are split into the fewest pieces of at most
								// maxPacketSize-2 and then evened out. Example: 3000 gives 2999
								// bytes; 2999 = 2*1358 + 283, so packetCount is 3 and packetLen is
								// 1000, giving fragments of 1000, 1000 and 999.
								int packetCount = (nalUnitSize-1) / pktSize + ( (nalUnitSize-1) % pktSize > 0 ? 1 : 0);
								int packetLen = (nalUnitSize-1) / packetCount + ( (nalUnitSize-1) % packetCount > 0 ? 1 : 0);
																																
								int fragpos = 0;
								int len = packetLen;
								byte nalByte = amfBuffer[pos];
								
								// write out our packets
								while (fragpos < (nalUnitSize-1))          
								{
									if (fragpos + len > nalUnitSize-1)
										len = nalUnitSize-1 - fragpos;
												
									byte[] rtppacket = new byte[12 + hdrLen + len];
									
									System.arraycopy(amfBuffer,
					    							pos + 1 + fragpos, 
					    							rtppacket, 12 + hdrLen, 
					    							len);
							        
									addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, rtpTimestamp));
									// The FU indicator keeps the F and NRI bits (0xE0) of the
									// original header with type 28. The FU header that follows
									// sets start bit 0x80 on the first fragment and end bit 0x40
									// on the last, with the original type in the low 5 bits.
									rtppacket[12] = (byte)((nalByte& 0xE0) + 28); // NAL Header type (28 = FU-A)
						        	rtppacket[13] = (byte)( 	( fragpos == 0 ? 0x80 : 0x00 ) + 
						        			( fragpos + len == nalUnitSize-1 ? 0x40 : 0x00 ) + 
						        			(nalByte& 0x1F)); // NAL type
									fragpos += len;
								}							
							}
							else
							{
								int hdrLen = 2;
								int fragpos = 0;
								// Unbalanced split: each fragment takes maxPacketSize-2 bytes and
								// the last takes the rest, so 3000 gives fragments of 1358, 1358
								// and 283.
								int len = maxPacketSize - hdrLen;
								byte nalByte = amfBuffer[pos];
								// write out our packets
								while (fragpos < (nalUnitSize-1))          
								{
									if (fragpos + len > nalUnitSize-1)
										len = nalUnitSize-1 - fragpos;
												
									byte[] rtppacket = new byte[12 + hdrLen + len];
									
									System.arraycopy(amfBuffer,
					    							pos + 1 + fragpos, 
					    							rtppacket, 12 + hdrLen, 
					    							len);	
							    							
									addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, rtpTimestamp));
									rtppacket[12] = (byte)((nalByte& 0xE0) + 28); // NAL Header type (28 = FU-A)
						        	rtppacket[13] = (byte)( 	( fragpos == 0 ? 0x80 : 0x00 ) + 
						        						( fragpos + len == nalUnitSize-1 ? 0x40 : 0x00 ) + 
						        						(nalByte& 0x1F)); // NAL type
									fragpos += len;
								}							
							}
						}
						else
						{
							// A STAP-A packet needs 1 type byte plus a 2-byte size for each unit;
							// if adding this unit would exceed maxPacketSize, the queue is flushed
							// first. Example: 2 pending units totalling 1000 bytes plus a 400-byte
							// unit give 1 + 6 + 1400 = 1407 > 1360, so a flush happens.
							if(1+2*(pendingCount+1) + (pendingSize+nalUnitSize) > maxPacketSize)
							{
								flushPendingFragments(outStream,pendingCount, pendingSize, rtpTimestamp);
								pendingCount = 0;
								pendingSize = 0;
							}

							pendingFragments.add(new PacketFragment(amfBuffer, pos, nalUnitSize));
							pendingCount++;
							pendingSize += nalUnitSize;
						}

						pos += nalUnitSize;
						if (pos >= amfBufferSize)
							break;
					}
					
					// Flushing at the end of the frame keeps units from being carried into a
					// packet stamped with the next frame's timestamp.
					if(pendingCount>0)
					{
						flushPendingFragments(outStream,pendingCount, pendingSize, rtpTimestamp);
						pendingCount = 0;
						pendingSize = 0;
					}
					
	        		ret += writePendingBlocks(outStream, streamTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.replace(47*43, "")+e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Packs and empties pendingFragments. One fragment becomes a single NAL unit packet; several
	 * become one STAP-A packet, type 24, with each unit preceded by a 2-byte length. The array is
	 * sized from numBlocks and dataSize, which callers keep equal to the list's count and byte
	 * total. Each array leaves its first 12 bytes, the size of a fixed RTP header, unwritten here.
	 */
	private final void flushPendingFragments(OutputStream outStream, int numBlocks, int dataSize, long timecode)
	{
		int fragCount = pendingFragments.size();
		
		if(fragCount>0)
		{
			if(fragCount == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);
				byte[] rtppacket = new byte[12 + fragment.getLen()];
				addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, timecode));
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(), rtppacket,12, fragment.getLen());						
			}
			else
			{
				// byte 0 is STAP-A
				// all other bytes are 2 byte packet length followed by nal data for each packet
				byte[] rtppacket = new byte[12 + 1 + 2*numBlocks + dataSize];
				addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, timecode));				
				rtppacket[12] = 24;
				
				// pos counts from the STAP-A type byte, so the first length field lands at offset
				// 13.
				int pos = 1;
				
				while(fragCount>0)
				{
					PacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), rtppacket, 12 + pos, 2);
					pos += 2;
		
					System.arraycopy(fragment.getBuffer(),fragment.getOffset(), rtppacket, 12 + pos, fragment.getLen());						
					pos += fragment.getLen();
										
					fragCount--;
				}
			}
		}
	}

	/**
	 * Writes nothing and returns 0.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack streamTrack)
	{
		return 0;
	}

	/**
	 * Builds the SDP text from the AVC config packet, falls back to values stored on the track for
	 * the size attributes, and returns the text with the timescale and payload type. An exception
	 * stops further appending, but the method still returns an RTPDescribeInfo holding whatever
	 * text was built so far.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack streamTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoConfigPacket,int restart, int timeScale)
	{
        StringBuffer sprops = new StringBuffer();
        
        // A non-positive timescale falls back to 90000, the usual RTP clock rate for video.
        if(timeScale<=0)
        	timeScale = 90000;
        
        try
        {
	        String codec = FileChunk.replace(136/41, "");
	        String pixelSize = null;
	        String controlSz = null;
	        double frameRate = 0;
	        boolean sendDisplaySize=false;
	        
	        if(streamTrack!=null)
	        {
	        	RTPStream rtpStream = streamTrack.getRTPStream();
	        	if(rtpStream!=null)
	        	{
	        		IApplicationInstance appInstance = rtpStream.getAppInstance();
	        		// A boolean RTP property chooses display dimensions over coded frame
	        		// dimensions for the size attributes.
	        		if(appInstance!=null)
	        			sendDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.replace(35-15, ""), sendDisplaySize);        			        		
	        	}
	        }
	        
	        long timecode = videoPacket==null?0:videoPacket.getAbsTimecode();	
	
			// Needs the 5-byte FLV header plus at least two bytes of AVCC data before parsing.
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 7)
			{
				int pos = 5;
									
				H264CodecConfigParts videoCodecConfigParts = null;
				
				videoCodecConfigParts = H264Utils.breakApartAVCC(videoConfigPacket.getData(), pos, videoConfigPacket.getSize() - pos);
				
				if (videoCodecConfigParts != null)
				{
					// Failures while decoding size and frame rate are ignored, so the profile and
					// parameter-set strings below are still appended.
					try
					{
						H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(videoConfigPacket.getData(), pos);
						if (h264Info != null)
						{
							frameRate = h264Info.frameRate;
							if (sendDisplaySize)
							{
								pixelSize = h264Info.displayWidth + "" + h264Info.displayHeight;
								controlSz = Base64.getChars("", -43 - -49)+h264Info.displayHeight + "" + h264Info.displayWidth;
							}
							else
							{
								pixelSize = h264Info.width + "" + h264Info.height;	
								controlSz = Base64.getChars("", 1001 / 184)+h264Info.height + "" + h264Info.width;
							}
						}
					}
					catch(Exception e)
					{}
					
					// The profile-level string is upper-cased; each string is appended only when
					// it is non-empty.
					String sps_pps = videoCodecConfigParts.getProfileLevelIdStr();
					
					if (sps_pps.length() > 0)
						codec += (Base64.getChars("", 13 * 51) + sps_pps.toUpperCase());

					sps_pps = videoCodecConfigParts.getSpropParameterSetsStr();
					
					if (sps_pps.length() > 0)
						codec += (Base64.getChars("", 61 * 53) + sps_pps);
				}
			}
			
			// Fallbacks fill only values the config packet did not supply: the control size comes
			// from stored track info, and the pixel size from the track's frame or display
			// dimensions when both are positive.
			if(((controlSz == null) || (pixelSize == null)) && (stream != null))
			{
				RTPStream rtpStream = stream.getRTPStream();
                if(rtpStream!=null)
                {
                    RTPTrack videoTrack = rtpStream.getVideoTrack();
                    
                    if(videoTrack!=null)
                    {
                    	if(controlSz==null)
                    	{
                    		String tvalue=videoTrack.getTrackInfo(FileChunk.replace(45*15, ""));
                    		if(tvalue!=null)
                    			controlSz = tvalue;
                    	}
                    	
        				if (pixelSize == null)
        				{
        					int width = videoTrack.getFrameWidth();
        					int height = videoTrack.getFrameHeight();
        					if (sendDisplaySize)
        					{
        						width = videoTrack.getDisplayWidth();
        						height = videoTrack.getDisplayHeight();
        					}

        					if (width > 0 && height > 0)
        						pixelSize = width + "" + height;
        				}
        			}
				}
			}	
			
			int sdpId = sdpTypeId;
			// Payload type, timescale and codec string are written first; the size and frame-rate
			// parts follow only when known, and frame rate only when above zero.
			sprops.append(FileChunk.replace(17*13,"")+sdpId+FileChunk.replace(25+122, "")+timeScale+FileChunk.replace(52 - -57, ""));	
	        sprops.append(Base64.getChars("", -16 - 60)+sdpId+" "+codec+Base64.getChars("", 39 * 53));
	        
	        if (controlSz != null)
	        	sprops.append(FileChunk.replace(311/85, "")+controlSz+FileChunk.replace(-61 - -39, ""));
	        if (pixelSize != null)
	        	sprops.append(FileChunk.replace(41+8, "")+sdpId+" "+pixelSize+FileChunk.replace(43*27, ""));
	        if(frameRate > 0)
	        	sprops.append(Base64.getChars("", 57 * 13)+frameRate+FileChunk.replace(64, ""));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars("", 207 / 65)+e.toString());
        }

        RTPDescribeInfo describeInfo = new RTPDescribeInfo();
        describeInfo.setSDPStr(sprops.toString());
        describeInfo.setTimescale(timeScale);
        describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

	/**
	 * Makes two passes over the frame. The first counts NAL units, sums their STAP-A cost, and
	 * flags any unit over maxPacketSize. The second writes either one STAP-A packet for the whole
	 * frame or one packet or FU-A fragment series per unit.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(outStream, this, stream, streamTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] amfBuffer = amfPacket.getData();
				int amfBufferSize = amfPacket.getSize();
				int tagByte = amfPacket.getFirstByte();
				int codecByte = amfPacket.getSecondByte();

				// codec 7 = AVC; codec byte 1 carries NAL units
				if (FLVUtils.getVideoCodec(tagByte) == 7 && codecByte != 1)
				{
					if (codecByte == 0) // config packet
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfBuffer, 5, amfBufferSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfBuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = streamTrack.getTimescale();
					long rtpTimestamp = timecode + FLVUtils.getVideoTimecodeOffset(amfBuffer);
					// convert timebase from 1000 to timeScale
					rtpTimestamp = rtpTimestamp * timeScale / 1000;
					lastTimecode = rtpTimestamp;
										
					int nalUnitCount = 0;
					int nalUnitSizeTotal = 0;
					boolean hasLargeNalu = false;
					
					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
					{
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;
					}
					
					int pos = 5;
					while (pos + nalUnitLen <= amfBufferSize)
					{						
						int nalUnitSize = BufferUtils.byteArrayToInt(amfBuffer, pos, nalUnitLen);
						pos += nalUnitLen;
						if (nalUnitSize <= 0)
							break;
						
						if ((pos + nalUnitSize) > amfBufferSize)
							break;
						
						nalUnitCount++;
						// Each unit costs its 2-byte STAP-A size field plus its data.
						nalUnitSizeTotal += (2 + nalUnitSize);
						if(nalUnitSize > maxPacketSize)
							hasLargeNalu = true;
						
						pos += nalUnitSize;
						if (pos >= amfBufferSize)
							break;
					}
					
					nalUnitSizeTotal += 1; // 1 byte for STAP-A header
					// One STAP-A packet is used only when there is more than one unit, none is
					// oversize, and the total is at most maxPacketSize. Example: units of 20 and
					// 600 bytes give 1 + 22 + 602 = 625, one array of 637 bytes including the 12
					// reserved bytes.
					if(!hasLargeNalu && (nalUnitCount > 1) && (nalUnitSizeTotal <= maxPacketSize))
					{
						byte[] rtppacket = new byte[12 + nalUnitSizeTotal];
						this.addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, rtpTimestamp));
						int rtppos = 0;
						
						rtppacket[12 + rtppos] = 24;
						rtppos += 1;
						
						pos = 5;
						// This walk repeats the stop rules of the counting pass, so it copies
						// exactly the units that were counted into nalUnitSizeTotal.
						while (pos + nalUnitLen <= amfBufferSize)
						{						
							int nalUnitSize = BufferUtils.byteArrayToInt(amfBuffer, pos, nalUnitLen);
							pos += nalUnitLen;
							if (nalUnitSize <= 0)
								break;
							
							if ((pos + nalUnitSize) > amfBufferSize)
								break;
							
							BufferUtils.intToByteArray(nalUnitSize, rtppacket, 12 + rtppos, 2);
							rtppos += 2;
							
							System.arraycopy(amfBuffer,pos, rtppacket,12 + rtppos, nalUnitSize);
							rtppos += nalUnitSize;
							
							pos += nalUnitSize;
							if (pos >= amfBufferSize)
								break;
						}	
					}
					else
					{
						// Per-unit fallback; a frame with a single small unit is sent as a plain
						// NAL unit packet.
						pos = 5;
						while (pos + nalUnitLen <= amfBufferSize)
						{						
							int nalUnitSize = BufferUtils.byteArrayToInt(amfBuffer, pos, nalUnitLen);
							pos += nalUnitLen;
							if (nalUnitSize <= 0)
								break;
							
							if ((pos + nalUnitSize) > amfBufferSize)
								break;
													
							if (nalUnitSize > maxPacketSize)
							 {
							 	// RTP packets over max size. Fragment
								byte[] rtppacket = null;

					        	int nalByte = amfBuffer[pos];
					    		// Fragments cover bytes 1 to nalUnitSize-1 in pieces of
					    		// maxPacketSize-2, so 3000 bytes give 1358, 1358 and 283. The
					    		// start bit is set while fragpos is 1, and the end bit when the
					    		// piece reaches the end of the unit.
					    		int fragpos = 1; // +1 need to skip nal unit header
					    		// write out our packets
					    		int len = maxPacketSize - 2;

					    		while (fragpos < nalUnitSize)          // and loop through all our packets
					    		{
					    			if (fragpos + len > nalUnitSize)
					    				len = nalUnitSize - fragpos;
						    		rtppacket = new byte[12 + 2 + len];
									this.addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, rtpTimestamp));
						        	
						        	rtppacket[12] = (byte)((nalByte& 0xE0) + 28); // NAL Header type (28 = FU-A)
						        	rtppacket[13] = (byte)( 	( fragpos == 1 ? 0x80 : 0x00 ) + 
						        			( fragpos + len >= nalUnitSize ? 0x40 : 0x00 ) + 
						        			(nalByte& 0x1F)); // NAL type
						        	
					    			System.arraycopy(amfBuffer,
					    							pos + fragpos, 
					    							rtppacket, 14, 
					    							len);				    			
					    			fragpos += len;
					    		}							
								
							}
							else
							{
								// Units within the limit are sent whole, their header byte
								// included.
								byte[] rtppacket = new byte[nalUnitSize + 12];
								this.addPendingBlock(new PendingBlock(rtppacket,rtppacket.length, rtpTimestamp));

								System.arraycopy(amfBuffer,pos, rtppacket,12, nalUnitSize);
							}
				            
							pos += nalUnitSize;
							if (pos >= amfBufferSize)
								break;
						}					
					}

	        		ret += writePendingBlocks(outStream, streamTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.replace(56-35, "")+e.toString());
			e.printStackTrace();
		}

		return ret;
	}
}
