package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Video side of a session: the packet queue for the decoder, the decoder frame ring,
 * the decoded frames waiting for the scaler and the encoder frame ring.
 */
public class TranscoderSessionVideo
{
	/**
	 * All queue, ring and counter state below is guarded by this object. getLock hands it out so
	 * callers can hold it across several calls.
	 */
	private Object lock = new Object();
	/**
	 * Insertion order is kept, so getEncodes lists outputs in the order they were added.
	 */
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private LinkedList<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	/**
	 * Ring sizes: at most this many frames may be sent but not yet released. Frames in flight are
	 * the sent count minus the current index.
	 */
	private long decoderTotalFrames = 1;
	private long encoderTotalFrames = 2;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private int decoderFilter = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A second call with the same name replaces the earlier encode in the map.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized (lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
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
			// A packet still being decoded counts as work even when the queue is empty, but
			// nothing runs until a decoder frame is free.
			return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
		}
	}

	// index of the next free decoder frame, -1 while all are in use
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// Example with one decoder frame: sent 3 and current 2 leaves 1 in flight, which is
			// not below 1, so the result is -1. Once current reaches 3, the next index is 3.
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
			// Never moves past the sent count, so extra calls are ignored.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			scalerFrames.add(frame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			return scalerFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// Decoded frames wait here until an encoder frame is free.
			return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	// index of the next free encoder frame, -1 while all are in use
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			// With the default of two encoder frames: sent 5 and current 3 gives -1, while current
			// 4 gives 5.
			return (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderSentFrames++;
		}
	}

	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		synchronized (lock)
		{
			// count is how many users still hold this encoder frame. A later put for the same
			// frame replaces it.
			encoderFrameCounters.put(Long.valueOf(encoderFrame), Integer.valueOf(count));
			releaseEncoderFrames();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized (lock)
		{
			Long key = Long.valueOf(encoderFrame);
			Integer count = encoderFrameCounters.get(key);
			// An unknown frame is ignored, but released frames are still swept below.
			if (count != null)
			{
				// Removing the entry when the last holder finishes is what lets the frame be
				// released.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, Integer.valueOf(count.intValue() - 1));
			}
			releaseEncoderFrames();
		}
	}

	/**
	 * Releases every sent frame of both rings at once and forgets all holders. Queued packets and
	 * scaler frames stay.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			encoderFrameCounters.clear();
			decoderCurrentFrame = decoderSentFrames;
			encoderCurrentFrame = encoderSentFrames;
		}
	}

	/**
	 * Frees frames strictly in order, because the current index stops at the first frame that
	 * still has holders. Example: sent 3, current 0, holders {0:1, 1:1}. Finishing 1 leaves
	 * current at 0; finishing 0 then moves it to 3, since frame 2 has no entry. A sent frame
	 * without an entry counts as done, so its holders must be registered before the next sweep.
	 */
	private void releaseEncoderFrames()
	{
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(Long.valueOf(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// Keeps one holder per distinct size, so equal sizes share a holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// Every field takes part, with crop and source rectangle compared by content. Two
				// null arrays count as equal.
				if (size.width == frameSize.width && size.height == frameSize.height && size.fitMode == frameSize.fitMode && size.fourcc == frameSize.fourcc
						&& size.round == frameSize.round && Arrays.equals(size.crop, frameSize.crop) && Arrays.equals(size.srcRect, frameSize.srcRect))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// The floor is 1 because with 0 no frame would ever be free.
		this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		// Same floor of 1 as the decoder ring, for the same reason.
		this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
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

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	// after frames were dropped decoding starts again at a key frame
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			// Only a change away from a nonzero filter forces a wait for a key frame. Turning the
			// filter on from 0 does not.
			if (this.decoderFilter != decoderFilter && this.decoderFilter != 0)
				waitForKeyFrame = true;
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	// frame-level hooks: nothing registers for them
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
