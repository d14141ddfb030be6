/*
 * Replays packets from a live stream's in-memory play list into a Publisher, one batch per play()
 * call. The constructor records the newest packet's sequence number and timecode. The first play()
 * call picks a start point: the newest packet plus the stream's last key frame, or, with
 * startOnPreviousKeyFrame, an earlier key frame. Each later call writes packets whose sequence
 * number is past lastSeq. writePacket rebases every timecode against lastTimecode plus offset, and
 * sends metadata once and each codec config once before the first media it precedes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode in writePacket, so output starts at this value rather than
	 * zero.
	 */
	private long offset = 0;
	private String streamName = null;
	private boolean initialPlay = true;
	/**
	 * Sequence number of the last packet written; play() compares the newest packet's sequence
	 * number against it to count the unsent packets.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that maps to output time offset; writePacket drops any packet whose
	 * timecode is earlier.
	 */
	private long lastTimecode = -1;
	private long realTimeStart=-1;
	/**
	 * While true, video packets other than key frames are skipped; it is set again whenever play()
	 * detects a gap larger than the play list.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime=-1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Timecode span from the chosen earlier key frame to the newest video packet; play() keeps
	 * this much of the live edge unsent.
	 */
	private long preKeyFrameOffset = 0;

	/**
	 * If the stream is missing or empty, this returns early with lastSeq and lastTimecode still -1
	 * and debugEnabled still false.
	 */
	public PublishingProviderLive(Publisher publisher, long offset, String streamName)
	{
		this.offset = offset;
		this.streamName = streamName;

		IMediaStream mediaStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (mediaStream == null)
			return;

		List<AMFPacket> playList = mediaStream.getPlayPackets();

		if (playList.size() == 0)
			return;

		AMFPacket packet = playList.get(playList.size() - 1);
		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();

		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	@Override
	public void close()
	{
	}

	/**
	 * Returns false only once duration is positive and that many milliseconds have passed since
	 * the first call; a missing or empty stream still returns true.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long timeNow = System.currentTimeMillis();
		
		if (playStartTime < 0)
			playStartTime = timeNow;
		
		if (duration > 0 && (timeNow - playStartTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream mediaStream = streams.getStream(streamName);
		if (mediaStream == null)
			return playing;

		List<AMFPacket> playList = mediaStream.getPlayPackets();

		if (playList.size() == 0)
			return playing;

		if (realTimeStart < 0)
			realTimeStart=timeNow;

		if (initialPlay)
		{
			AMFPacket packet = playList.get(playList.size() - 1);
			AMFPacket lastKeyframePacket = mediaStream.getLastKeyFrame();

			if (startOnPreviousKeyFrame)
			{
				long testTimecode = -1;

				long totalTimecode = 0;

				long diffTimecode = 0;
				
				// Walk back through the video packets until a key frame is found or the buffer time is used up
				for (int i = playList.size() - 1; i >= 0; i--)
				{
					AMFPacket testPacket = playList.get(i);
					if (testPacket == null)
						continue;

					if (testPacket.getType() == 9)
					{
						long timecode = testPacket.getAbsTimecode();
						// The first video packet seen only seeds testTimecode; gaps are summed
						// from the second one on.
						if (testTimecode >= 0)
						{
							// Negative gaps count as zero, large jumps as a single frame
							diffTimecode = testTimecode - timecode;
							if (diffTimecode < 0)
								diffTimecode = 0;
							
							// Example: gaps of 33, 33 and 2000 count as 33, 33 and 33, so a
							// timecode jump does not use up the buffer time.
							if (diffTimecode > 1500)
								diffTimecode = 33;

							totalTimecode += diffTimecode;
							
							if (totalTimecode >= startOnPreviousBufferTime)
								break;
						}

						testTimecode = timecode;
						if (FLVUtils.isVideoKeyFrame(testPacket))
						{
							// The key frame is replayed from the list itself, so the stored last
							// key frame is cleared and not written separately.
							packet = testPacket;
							lastKeyframePacket = null;
							
							long keyframeTimecode = testPacket.getAbsTimecode();
							long totalKeyframeTimecode = keyframeTimecode;
							long testKeyframeTimecode = keyframeTimecode;
								
							// Sums the clamped gaps between video packets from the key frame to
							// the end of the list. Example: a key frame at 1000 and later video at
							// 1033 and 1066 give 1066, so preKeyFrameOffset is 66.
							for(int j = i+1; j < playList.size(); j++)
							{
								AMFPacket testKeyframePacket = playList.get(j);
								if (testKeyframePacket == null || testKeyframePacket.getType() != 9)
									continue;
								
								long keyframeTimecodeTest = testKeyframePacket.getAbsTimecode();
								diffTimecode = keyframeTimecodeTest - testKeyframeTimecode;
								if (diffTimecode < 0)
									diffTimecode = 0;
	
								if (diffTimecode > 1500)
									diffTimecode = 33;

								totalKeyframeTimecode += diffTimecode;

								testKeyframeTimecode = keyframeTimecodeTest;
							}
							
							preKeyFrameOffset = totalKeyframeTimecode - keyframeTimecode;
							break;
						}
					}
				}
			}

			if (packet != null)
			{
				// One less than the start packet's sequence number, so the loop below writes the
				// start packet itself. With a start packet at index k and sequence numbers rising
				// by one per entry, the index computed below comes out as k.
				lastSeq = packet.getSeq() - 1;
				lastTimecode = packet.getAbsTimecode();
			}
			
			if (lastKeyframePacket != null)
			{
				// A null packet makes writePacket send an empty audio packet at output time
				// offset. The last key frame is then forced to the same timecode, and pending
				// metadata goes out ahead of both.
				long lkf_timecode = lastTimecode;
				writePacket(mediaStream, publisher, null, lkf_timecode);
				writePacket(mediaStream, publisher, lastKeyframePacket, lkf_timecode);
			}

			initialPlay = false;
		}

		AMFPacket packet = playList.get(playList.size() - 1);
		if (packet.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars("", 29 * 59) + playList.size() + "" + packet.getSeq() + ""
					+ lastSeq);

			// Index of the first unsent packet, assuming sequence numbers rise by one per list
			// entry. Example: size 100, newest sequence 500 and lastSeq 495 give i = 95.
			int i = (int) (playList.size() - (packet.getSeq() - lastSeq));

			// More packets arrived than the list holds, so playback restarts from the list head
			// and waits for a key frame.
			if (i < 0)
			{
				waitingForKeyFrame = true;
				i = 0;
			}
			
			long totalTimecode = 0;
			int endI = playList.size();

			// Hold back the newest packets so playback stays behind live by the key frame offset
			if (preKeyFrameOffset > 0)
			{
				long testTimecode = -1;

				long diffTimecode = 0;
				
				for (int j = playList.size() - 1; j >= 0; j--)
				{
					AMFPacket testPacket = playList.get(j);
					if (testPacket == null)
						continue;

					if (testPacket.getType() == 9)
					{
						long timecode = testPacket.getAbsTimecode();
						if (testTimecode >= 0)
						{
							diffTimecode = testTimecode - timecode;
							if (diffTimecode < 0)
								diffTimecode = 0;
							
							if (diffTimecode > 1500)
								diffTimecode = 33;

							totalTimecode += diffTimecode;
							
							// Once the span from the newest video packet reaches preKeyFrameOffset
							// - 1, endI stays just past the last video packet checked. Newer
							// packets are left for a later call.
							if (totalTimecode >= preKeyFrameOffset-1)
								break;
							
							endI = j+1;
						}

						testTimecode = timecode;
					}
				}
			}

			for (; i< endI; i++)
			{
				packet = playList.get(i);

				// Audio and data packets pass even while waiting for a key frame.
				if (waitingForKeyFrame && packet.getType() == 9)
				{
					if (!FLVUtils.isVideoKeyFrame(packet))
						continue;

					waitingForKeyFrame = false;
				}

				writePacket(mediaStream, publisher, packet, -1);

				// Advanced per written packet, so packets held back by endI are picked up on a
				// later call.
				lastSeq = packet.getSeq();
			}

		}

		return playing;
	}

	/**
	 * A negative targetTimecode means the packet's own timecode is used. Example: lastTimecode
	 * 5000, packet at 5033 and offset 1000 give 1033; a packet at 4990 is dropped.
	 */
	private final void writePacket(IMediaStream mediaStream, Publisher publisher, AMFPacket packet, long targetTimecode)
	{
		long timecode;

		if (targetTimecode < 0)
			timecode = packet.getAbsTimecode();
		else
			timecode = targetTimecode;

		timecode = timecode - lastTimecode;

		if (timecode < 0)
			return;

		timecode = timecode + offset;

		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						// The provider receives targetTimecode, which is -1 for ordinary packets.
						metaDataProvider.onStreamStart(metaDataPackets, targetTimecode);
						for (AMFPacket metaDataPacket : metaDataPackets)
						{
							if (metaDataPacket == null || metaDataPacket.getSize() <= 0)
								continue;
							
							byte[] metaData = metaDataPacket.getData();
							if (metaData == null)
								continue;
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars("", 1055 / 217) + timecode);
							publisher.addDataData(metaData, metaData.length, timecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.getChars("", -51 - 40) + e.toString());
					e.printStackTrace();
				}
			}

			// Cleared even when sendOnMetadata is false or the provider threw, so metadata is
			// never retried.
			metadataPending = false;
		}

		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.replace(37 - 24, "") + timecode + FileChunk.replace(11 - 32, ""));
			publisher.addAudioData(new byte[0], 0, timecode);
		}
		else
		{
			switch (packet.getType())
			{
				case 9:
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.replace(174 / 51, "") + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + timecode + "" + packet.getSeq());

					if (sendVideoConfig)
					{
						// The config matching the packet's own timecode is sent at the same output
						// timecode just before it, once per provider.
						AMFPacket vcp = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());

						if (vcp != null)
							publisher.addVideoData(vcp.getData(), vcp.getSize(), timecode);

						sendVideoConfig = false;
					}

					publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
					break;
				}
				case 8:
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars("", 45 + 23) + timecode + "" + packet.getSeq());

					if (sendAudioConfig)
					{

						AMFPacket acp = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());

						if (acp != null)
							publisher.addAudioData(acp.getData(), acp.getSize(), timecode);

						sendAudioConfig = false;
					}

					publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
					break;
				}
				case 18:
				case 15:
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars("", 43 * 63) + timecode + "" + packet.getSeq());

					publisher.addDataData(packet.getData(), packet.getSize(), timecode);
					break;
				}
			}

		}

	}
	

	/**
	 * Seeking is not supported on live playback; both overloads return false.
	 */
	@Override
	public boolean seek(long offset, int seekMode)
	{
		return false;
	}
	
	@Override
	public boolean seek(long offset)
	{
		return false;
	}
	
	@Override
	public long getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;		
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
