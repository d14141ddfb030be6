package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Records packets a chunk at a time through startChunk, addToChunk and endChunk; the canRecord
 * methods tell which media types it accepts.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void sendOnMetadata(long metadataTimecode, AMFPacket metaDataPacket);
	public void startChunk(int startPosition, int videoCodec, int audioCodec, long startTimecode, long utcStart);
	public void endChunk(long endVideoTimestamp, long utcTimecode);
	public void addToChunk(DvrPacketHolder holder);
}
