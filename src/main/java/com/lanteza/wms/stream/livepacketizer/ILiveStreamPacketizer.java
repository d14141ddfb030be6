package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A per-stream live packetizer. It is set up by init, fed stream start, reset and packet calls,
 * and ended by shutdown. The repeater edge flag can be set from outside.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void shutdown();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int liveStreamPacketizerId);
	public WMSProperties getProperties();
	public String getContextStr();
	/**
	 * Last sequence number seen as a repeater. LiveStreamPacketizerBase always returns -1.
	 */
	public long getRepeaterLastSeqence();
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
}
