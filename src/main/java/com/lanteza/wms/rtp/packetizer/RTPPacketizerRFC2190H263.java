/*
 * Packs video data into RTP packets and describes the track for SDP. handleAMFPacket first lets
 * the shared RTCP sender emit any report. Then, for packets whose codec id is 9, it drops the
 * leading three bytes, splits the rest into packets queued as pending blocks, and sends them with
 * writePendingBlocks before returning. getDescribeInfo builds the SDP text from sdpTypeId and a
 * timescale that defaults to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{	
	/**
	 * Caps the two-byte payload header plus payload. Each payload therefore holds at most 1436
	 * bytes, and each packet, with its 12-byte RTP header, at most 1450 bytes.
	 */
	protected int maxPacketSize = 1024+414;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		this.sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track, AMFPacket videoPacket, long timecode)
	{
		int ret=0;
		
		ret += rtcpSender.sendRTCP(rtpOutputStream,this,stream,track,videoPacket,timecode);
		
		try
		{
			if (videoPacket.getSize() < 2)
				return ret;
			
			int firstByte = videoPacket.getFirstByte();
			videoPacket.getSecondByte();
			
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			
			if (videoCodec == 9)
			{
				byte packetData[] = videoPacket.getData();
				int skipBytes = 3;
				int realSize = videoPacket.getSize()-skipBytes;
				
				int timescale = track.getTimescale();
				int frameNum = 0;
				int maxPayloadSize = maxPacketSize-2;
				int handledBytes = 0;
				// Worked example: 3000 bytes after the skip become payloads of 1436, 1436 and 128
				// bytes, in packets of 1450, 1450 and 142 bytes. Because the test comes after the
				// body, an empty payload still yields one 14-byte packet.
				do
				{
					int pktSize = (realSize-handledBytes);
					if (pktSize > maxPayloadSize)
						pktSize = maxPayloadSize;
					
					int pktLenRTP = pktSize+12+2;
					int pktLenRTPFull = pktLenRTP;
					
					byte rtpPacketData[] = new byte[pktLenRTP];

					// Timecode is in milliseconds and becomes track units, so 1000 ms at a
					// timescale of 90000 gives 90000; the multiplication is done in long.
					addPendingBlock(new PendingBlock(rtpPacketData,pktLenRTPFull,timecode*timescale/1000));
										
					rtpPacketData[12] = 0;
					
					// first fragment of the frame carries the 0x04 marker
					if (frameNum == 0)
						rtpPacketData[12] |= 0x04;
										
					System.arraycopy(packetData, skipBytes+handledBytes, rtpPacketData, 12+2, pktSize);
					
					handledBytes += pktSize;
					frameNum++;
				}
				while(handledBytes < realSize);
				
				ret += writePendingBlocks(rtpOutputStream, track,sdpTypeId);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.replace(1212 / 228, "")+ex.toString());
			ex.printStackTrace();
		}

		return ret;
	}

	@Override
	public int flushPackets(OutputStream rtpOutputStream, IMediaStream stream, RTPTrack track)
	{
		// Nothing is held across calls, since handleAMFPacket writes its pending blocks before
		// returning.
		return 0;
	}

	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int index, int rate)
	{
		StringBuffer sdpStringBuffer = new StringBuffer();
		

		int timescale = rate;
		if(timescale <= 0)
			timescale=90000;
		
		try
		{
			sdpStringBuffer.append(FileChunk.replace(19 * 37, "")+sdpTypeId+Base64.getChars("", 59 + 118)+timescale+FileChunk.replace(31 * 13, ""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.getChars("", 55 * 13)+ex.toString());
		}

		RTPDescribeInfo ret = new RTPDescribeInfo();
		ret.setSDPStr(sdpStringBuffer.toString());
		ret.setTimescale(timescale);
		ret.setSDPTypeId(this.sdpTypeId);
		
		return ret;
	}

	
}
