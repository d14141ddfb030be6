package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps no packets: it only counts the bytes of each incoming packet.
 * The repeater receivers extend it and take the data themselves.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes received so far of the current audio, video or data packet. Each count drops back to 0
	 * once its packet is complete.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * A value of -1 means no codec has been seen yet. isPublishStreamReady waits on these.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setMaximumLiveLatency(int maxLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int packetsPerSecond)
	{
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		// Example: a packet with totalSize 100 that arrives as 60 and then 40 moves the level to
		// 60, then to 100. Reaching 100 resets it to 0 for the next packet.
		audioLevel += length;
		if (audioLevel >= totalSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= totalSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int totalSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= totalSize)
			dataLevel = 0;
	}

	/**
	 * Bytes still owed for the current audio packet. After a complete packet the level is 0, so
	 * the whole totalSize is returned.
	 */
	public int getAudioMissing(int totalSize)
	{
		return totalSize - audioLevel;
	}

	public int getVideoMissing(int totalSize)
	{
		return totalSize - videoLevel;
	}

	public int getDataMissing(int totalSize)
	{
		return totalSize - dataLevel;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	/**
	 * A kind that is not checked never blocks readiness. A checked kind needs a codec id of 0 or
	 * more, so with both flags false this is always true.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return (!checkAudio || audioCodecId >= 0) && (!checkVideo || videoCodecId >= 0);
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on every call, because no packets are kept.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getMaxTimecode()
	{
		// Here and in the timecode getters below, -1 means no timecode is known, since nothing is
		// stored.
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public void resetTimecodes()
	{
		// Only the partial-packet byte counts are cleared. The codec ids stay as they are.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}
}
