package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Receiver side of a live stream. It collects audio, video and data packets, keeps codec config
 * packets by timecode, and hands out the buffered packets that players read.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void setSrc(int src);
	public void setMaximumLiveLatency(int maxLatency);
	public void setMaximumPacketsPerSecond(int packetsPerSecond);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] data, int offset, int length, int totalSize, long timecode);
	public void addVideoData(byte[] data, int offset, int length, int totalSize, long timecode);
	public void addDataData(byte[] data, int offset, int length, int totalSize, long timecode);
	public int getAudioMissing(int totalSize);
	public int getVideoMissing(int totalSize);
	public int getDataMissing(int totalSize);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	/**
	 * Codec config is looked up by timecode, so a packet gets the config that applied at its own
	 * time.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public int getAudioCodecId();
	public int getVideoCodecId();
	public void setAudioCodecId(int audioCodecId);
	public void setVideoCodecId(int videoCodecId);
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public int getPacketCount();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public long getFirstPacketTC();
	public long getLastPacketTC();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public void resetTimecodes();
	public void flush();
	public void trim();
	public void updateLoggingValues();
	public void shutdown();
	public void close();
}
