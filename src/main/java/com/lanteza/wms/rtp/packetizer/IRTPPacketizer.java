package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Turns AMF media packets into RTP packets on an output stream and describes the track for SDP.
 * handleAMFPacket and flushPackets return the bytes written.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession session);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int index, int rate);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket startPacket, AMFPacket configPacket);
	public void setSDPTypeId(int sdpTypeId);
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getNextSequence();
	public void resetSequence();
	public long getPacketCount();
	public long getRTCPOctetCount();
}
