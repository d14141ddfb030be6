package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns a track's RTP and RTCP packets into stream data. Each packet is the slice of buffer from
 * offset for length bytes, along with the sender's address.
 */
public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
