package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Per-chunk gate on storing, bound to one stream store through init.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	/**
	 * Arguments follow the video, audio, data order that the recorder passes to storeChunks.
	 */
	public boolean shouldStoreChunk(int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int dDuration, DvrPacketHolder dPackets);
}
