/*
 * Shared machinery for RTP packetizers: subclasses build whole packet buffers with the first 12
 * bytes left free and queue them as pending blocks. writePendingBlocks then writes an RTP header
 * into each block and sends it through the track. The running sequence number and the packet and
 * byte counters live here and grow across every write. init must run before any send, because it
 * creates the RTCP sender that the subclasses call on each packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * Fixed RTP header length; payload bytes in every queued buffer start at this offset.
	 */
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/**
	 * One outgoing packet: bytes holds header space plus payload, len is how many bytes to send,
	 * and timecode is the RTP timestamp written into the header.
	 */
	protected class PendingBlock
	{
		byte [] bytes = null;
		int len = 0;
		long timecode = 0;

		public PendingBlock(byte [] bytes, int len, long timecode)
		{
			this.bytes = bytes;
			this.len = len;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * Last sequence number used; writePendingBlocks increments it before use, so after
	 * resetSequence the first packet carries 1.
	 */
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.getChars("", 3);
	protected int sdpTypeId = 0;

	public void init(IApplicationInstance appInstance, RTPSession session)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, session, this);
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	/**
	 * Writes the 12-byte RTP header. 0x80 is version 2 with no padding, extension or CSRCs. Byte 1
	 * joins the marker bit with the payload type, so M true with type 96 gives 0xE0. The 2-byte
	 * sequence, 4-byte timestamp and 4-byte SSRC follow.
	 */
	protected void fillHeader(byte [] buf, boolean M, long sequence, long ts, long SSRC, int sdpTypeId)
	{
		buf[0] = (byte)0x80;
		buf[1] = (byte)((M?0x80:0x00)+sdpTypeId);
		BufferUtils.longToByteArray(sequence, buf, 2, 2);
		BufferUtils.longToByteArray(ts, buf, 4, 4);
		BufferUtils.longToByteArray(SSRC, buf, 8, 4);

	}

	public long getPacketCount()
	{
		return this.packetCount.get();
	}

	public long getByteCount()
	{
		return this.byteCount.get();
	}

	public long getRTCPOctetCount()
	{
		// Counts payload octets only, since each sent packet added 12 header bytes: 3 packets
		// totalling 1000 bytes give 964.
		return this.byteCount.get()-(this.packetCount.get()*12);
	}
	
	/**
	 * Sends and then clears every queued block in order, giving each the next sequence number.
	 * Only the last block gets the marker, so a frame split across several blocks is marked where
	 * it ends. Returns the bytes sent, headers included.
	 */
	protected int writePendingBlocks(OutputStream outstream, RTPTrack rtpTrack, int sdpTypeId)
	{
		int bytesSent = 0;
		int pendingBlockCount = pendingBlocks.size();
		long SSRC = rtpTrack.getSSRC();
		// send the pending blocks, marking the last one
		if (pendingBlockCount > 0)
		{
			for (int i=0;i<pendingBlockCount;i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				sequence++;
				fillHeader(pendingBlock.bytes, i == pendingBlockCount-1, sequence, pendingBlock.timecode, SSRC, sdpTypeId);
				rtpTrack.sendRTPMessage(outstream, pendingBlock.bytes, 0, pendingBlock.len);
				bytesSent += pendingBlock.len;

				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.len);	
			}
			pendingBlocks.clear();
			
		}

		return bytesSent;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence() 
	{
		this.sequence = 0;
	}

	public int getNextSequence() 
	{
		// Previews the number the next packet will carry, masked to the 16 bits the header field
		// holds; after sequence 65535 it returns 0.
		return (int)((this.sequence+1) & 0xFFFF);

	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket metaDataPacket, AMFPacket packet) 
	{
		
	}
	
	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
	
}
