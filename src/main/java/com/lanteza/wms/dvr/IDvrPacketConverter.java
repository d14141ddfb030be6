package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Builds stored DVR chunks from buffered packets: one method per media type, plus one for
 * metadata.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long timecode, AMFPacket metadata);
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder holder);
}
