package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Maps a stream name to its resource, for live packetizers and for VOD sessions. Null means the
 * stream is not mapped.
 */
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);
}
