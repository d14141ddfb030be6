package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/*
 * Audio side of a session: the packet queue for the decoder and the decoder frame ring,
 * a decoded frame is free again once every encoder is done with it.
 */
public class TranscoderSessionAudio
{
	/**
	 * Guards every field below. The getters and setters for decoderTotalFrames, encoderCount and
	 * passThroughCount do not take it.
	 */
	private Object lock = new Object();
	/**
	 * Insertion order is kept. Adding an existing name replaces the encode but keeps its first
	 * position.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	/**
	 * Packets waiting for the decoder, in arrival order. peekPacket and popPacket return null when
	 * the queue is empty.
	 */
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Maps a decoder frame index to the number of encoders still holding it. A frame with no key
	 * is free.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	/**
	 * Ring size, at least 1. decoderSentFrames counts frames handed to the decoder,
	 * decoderCurrentFrame is the oldest frame still held, and their difference is the number in
	 * use.
	 */
	private long decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int decoderFilter = 0;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	/**
	 * Callers can synchronize on this to make several calls atomic with respect to the methods
	 * here.
	 */
	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized (lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.poll();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Decoder work is pending only when a packet is queued and a ring frame is free.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	// index of the next free decoder frame, -1 while all are in use
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// Example: total 4, sent 6, current 2 means 4 in use, so the result is -1. Once
			// current reaches 3, it returns 6. The value is the running sent count, not a ring
			// slot.
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			// Keeps current from ever passing sent.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	/**
	 * count is the number of encoders that must finish this frame. A count of 0 still holds the
	 * frame until one markEncoderFrameDone call removes the key.
	 */
	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		synchronized (lock)
		{
			encoderFrameCounters.put(Long.valueOf(decoderFrame), Integer.valueOf(count));
			releaseDecoderFrames();
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized (lock)
		{
			Long key = Long.valueOf(decoderFrame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last holder removes the key so releaseDecoderFrames can move past it. An
				// unknown frame changes no counter but still runs the release.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, Integer.valueOf(count.intValue() - 1));
			}
			releaseDecoderFrames();
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Drops every hold and frees all sent frames at once.
			encoderFrameCounters.clear();
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	private void releaseDecoderFrames()
	{
		// Frees frames strictly in order: it stops at the first held frame even if later ones are
		// free. Example: sent 5, current 1, holds {1:2, 3:1} stays at 1 until frame 1 is done,
		// then stops at 3.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(Long.valueOf(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// A total below 1 would make getDecoderNextFrame return -1 forever, because the in-use
		// count is never negative.
		this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}
}
