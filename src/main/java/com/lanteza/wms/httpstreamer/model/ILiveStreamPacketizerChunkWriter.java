package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives packets one chunk at a time. startChunk opens a chunk with its mode, codecs and start
 * timecode, and endChunk closes it.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode);
	public void endChunk(long timecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isValidAudioCodec(int codecId);
	public boolean isValidVideoCodec(int codecId);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
