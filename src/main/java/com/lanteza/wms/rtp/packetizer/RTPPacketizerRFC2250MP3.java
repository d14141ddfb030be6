/*
 * Packs audio data into RTP packets and builds SDP text for the track. Each packet carries a
 * four-byte payload header whose last two bytes give the fragment's offset within the frame.
 * handleAMFPacket sends any RTCP report, then, for audio format id 2, splits the data after one
 * leading byte into packets, queues them as pending blocks and writes them before returning.
 * getDescribeInfo reads the first frame header to fill in the timescale, when none is given, and
 * the channel count, storing both in fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
	protected int maxPacketSize = 1360;	
	protected List<PacketFragment> pendingFragments = new ArrayList<>();
	/**
	 * Set by getDescribeInfo; handleAMFPacket uses a local of the same name read from the track
	 * instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		this.sdpTypeId = 14;
	}
	
	@Override
	public int handleAMFPacket(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track, AMFPacket audioPacket, long timecode)
	{
		int ret=0;
			
		ret += rtcpSender.sendRTCP(rtpOutputStream,this,stream,track,audioPacket,timecode);
		
		try
		{
			if (audioPacket.getSize() < 2)
				return ret;
			
			int firstByte = audioPacket.getFirstByte();

			
			int audioFormat = FLVUtils.getAudioCodec(firstByte); 
			
			if(audioFormat == 2)
			{
				byte packetData[] = audioPacket.getData();
				int skipBytes = 1;
				int realSize = audioPacket.getSize()-skipBytes;
				
				
				
				int timescale = track.getTimescale();

				int maxPayloadSize = maxPacketSize-4;
				int handledBytes = 0;
				int fragOffset=0;
				// Worked example: 3000 bytes become payloads of 1356, 1356 and 288 bytes at
				// offsets 0, 1356 and 2712, in packets of 1372, 1372 and 304 bytes. Header bytes
				// 12 and 13 stay zero.
				do
				{
					int pktSize = (realSize-handledBytes);
					if (pktSize > maxPayloadSize)
						pktSize = maxPayloadSize;
					
					int pktLenRTP = pktSize+12+4;  
					
					byte rtpPacketData[] = new byte[pktLenRTP];

					addPendingBlock(new PendingBlock(rtpPacketData,pktLenRTP,timecode*timescale/1000));
					
					//offset
					BufferUtils.intToByteArray(fragOffset, rtpPacketData, 12+2, 2);
	
					// fragOffset always equals handledBytes, so the copy starts where the previous
					// fragment ended.
					System.arraycopy(packetData, skipBytes+fragOffset, rtpPacketData, 12+4, pktSize);
	
					handledBytes += pktSize;
					fragOffset+=pktSize;
				}
				while(handledBytes < realSize);
						
				ret += writePendingBlocks(rtpOutputStream, track,sdpTypeId);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.replace(536 / 122, "")+ex.toString());
			ex.printStackTrace();
		}

		return ret;
	}

	@Override
	public int flushPackets(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int index, int rate)
	{
		StringBuffer sdpStringBuffer = new StringBuffer();
		
		// Reset on every call so that a packet without a decodable header leaves the channel count
		// at 0.
		channels = 0;
		timescale = rate;
		
		try
		{
			
			if(packet != null) {
				byte packetData[] = packet.getData();
				int skipBytes = 1;
				int realSize = packet.getSize() - skipBytes;
				
				byte[] buf=new byte[4];
				// Data shorter than five bytes makes this copy throw, leaving the SDP text empty
				// while an info object is still returned.
				System.arraycopy(packetData, skipBytes, buf, 0, buf.length);
				
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int header = MP3BufferedDecoder.syncHeader((byte)0, buf, mp3HeaderData);
				if (header != 0) {
					MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
					
					if(timescale <= 0) {
						timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
					}
					channels = 0;
					// Modes 0 to 2 all give two channels and mode 3 gives one; any other value
					// keeps 0.
					switch (mp3HeaderData.h_mode) {
					case 0:  // MPG_MD_STEREO:
						channels = 2;
						break;
	
					case 1:  // MPG_MD_JOINT_STEREO:
						channels = 2;
						break;
					
					case 2:  // MPG_MD_DUAL_CHANNEL:
						channels =2;
						break;
					
					case 3:  // MPG_MD_MONO:
						channels = 1;
						break;
					}
				}
			}
			
			sdpStringBuffer.append(Base64.getChars("", 43 * 23)+sdpTypeId+Base64.getChars("", 93 - 20)+timescale+""+channels+Base64.getChars("", 667 / 133));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.getChars("", 39 * 21)+ex.toString());
		}

		RTPDescribeInfo ret = new RTPDescribeInfo();
		ret.setSDPStr(sdpStringBuffer.toString());
		ret.setTimescale(timescale);
		ret.setChannels(channels);
		ret.setSDPTypeId(sdpTypeId);
		
		return ret;
	}
}
