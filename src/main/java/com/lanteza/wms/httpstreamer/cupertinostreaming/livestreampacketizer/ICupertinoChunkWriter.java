package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * LiveStreamPacketizerCupertino expects startChunk before addToChunk, and endChunk to flush and
 * close each chunk. Packets added while no chunk is open are dropped.
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int chunkType, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long chunkTC, long chunkPTS);
	public void endChunk(long chunkTC);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
