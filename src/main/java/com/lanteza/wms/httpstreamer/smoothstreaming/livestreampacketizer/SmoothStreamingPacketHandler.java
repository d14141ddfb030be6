/*
 * Turns a live stream's packets into Smooth Streaming fragments. AAC or MP3 audio, H.264 video and
 * optional timed data are cut into pending fragments per track, and each accepted media packet
 * goes to the bound packetizer at once. handlePacket may reorder packets through a time-window
 * sorter. handlePacketSorted then reads codec configuration into the audio and video media-info
 * objects, decides fragment boundaries and converts millisecond timecodes to 100-nanosecond units.
 * A finished fragment waits in a per-track list until more than readAheadSize fragments follow it,
 * because its moof header carries the start times and durations of those later fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Fields hold the per-track state carried from one packet to the next; startStream clears all of
 * it, while resetStream renews only the timing and sorter part.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Result of breaking apart the AVC config record, taken from a sequence header or else from
	 * the stream's stored config packet; video frames are not packaged while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Set only from a sequence header packet, never from the fallback config; supplies picture and
	 * display size and the NAL length-field size used to normalize frames.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Filled from AAC config or the first MP3 frame header; audio frames are only packaged once
	 * its WaveFormatEx bytes are set.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	// samples per frame for AAC-LC
	protected int audioSamplesPerFrame = 1024;
	/**
	 * Its bitrate is estimated by buildVideoFragmentHeaders while it is not positive.
	 */
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Video fragment being filled; null until the first packaged frame, and replaced by a fresh
	 * one in the same call that closes it.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	/**
	 * Audio fragment being filled; opened by the first audio packet after the WaveFormatEx is
	 * known and replaced in the call that closes it.
	 */
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed video fragments awaiting their header, oldest first; buildVideoFragmentHeaders trims
	 * the list down to readAheadSize entries.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Closed audio fragments awaiting their header, oldest first, trimmed the same way by
	 * buildAudioFragmentHeaders.
	 */
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Video frames are dropped until the first keyframe; only clearPendingState sets this back to
	 * true, so resetStream does not wait for a new keyframe.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track in 100 ns units, -1 before the first; a lower timecode than
	 * this drops the packet.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * One-shot flags so each track's backwards-timecode warning is logged once per reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive backwards packets per track; the next forward packet sets it back to zero, and
	 * more than 10 on either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * Set by any non-config AVC packet; with alignAudioWithVideo on it switches audio cutting to
	 * the video-aligned rule.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video keyframe and cleared when an audio fragment closes, so in aligned mode audio
	 * is cut at the first audio packet after each keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	
	/**
	 * Keyframes that arrived before the minimum video fragment duration; the first three do not
	 * cut a fragment, the fourth does.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	/**
	 * Receives fragments, headers and media packets, and supplies every setting read here; set by
	 * init.
	 */
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	
	protected long fragmentDurations[] = new long[3];	//  recent video fragment durations checked for the duration warning
	protected int fragmentDurationIndex = 0;			//  counter to keep track of fragment duration cycle

	/**
	 * Used only when packetSortTime is positive; each reset replaces it with an empty sorter,
	 * discarding packets the old one still held.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * dvr data extensions
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track request, -1 until the first; spaced by
	 * dataEventFrequency.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	/**
	 * Must run before startStream or any packet handling, which use the packetizer without a null
	 * check.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
		
	/**
	 * Full reset at stream start: clears all pending fragments and timing state, tells the
	 * packetizer to drop its current audio and video fragments, then logs the context.
	 */
	public void startStream(IMediaStream stream)
	{
		clearPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.replace(598 / 135, "")+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Partial reset used after repeated backwards timecodes: renews timecode tracking, warning
	 * flags, the skip counter, the data request time and the sorter, but keeps pending fragments,
	 * codec config and the keyframe wait state.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		videoMinDurationSkipBreakCount = 0;

		lastLiveDataRequestTimecode = -1;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Also rebuilds fragmentDurations and its index, so the fragment duration log can fire again
	 * after the third fragment of the new stream.
	 */
	private final void clearPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;

		lastLiveDataRequestTimecode = -1;
		
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Fallback duration for a fragment whose end timecode lies before its start. It sums the gaps
	 * between successive frame timecodes plus the gap to newTimecode, and reuses the last
	 * non-negative gap whenever a gap is negative. Frames at 0, 400000 and 300000 with newTimecode
	 * 700000 give gaps of 400000, 400000 in place of -100000, and 400000, for 1200000 in total. A
	 * fragment with no frames yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long newTimecode)
	{
		long duration = 0;
		long delta = 0;
		long lastTimecode = -1;
		long lastDelta = 0;
		for (IMP4MediaPacket pkt : pendingFragment.frames)
		{
			long thisTimecode = pkt.getTimecode();
			// The first frame only seeds lastTimecode; gaps are counted from the second frame on.
			if (lastTimecode >= 0)
			{
				delta = thisTimecode - lastTimecode;
				if (delta < 0)
					delta = lastDelta;
				else
					lastDelta = delta;
				
				duration += delta;
			}
			lastTimecode = thisTimecode;
		}
		if (lastTimecode >= 0)
		{
			// If no non-negative gap was seen yet, lastDelta is 0, so a backwards final gap adds
			// nothing.
			delta = newTimecode - lastTimecode;
			if (delta < 0)
				delta = lastDelta;
			duration += delta;
		}
		
		return duration;
	}
	
	/**
	 * Entry point per packet. With packetSortTime zero or negative, packets pass straight through.
	 * Otherwise each packet goes into the sorter, and only those the sorter releases for the
	 * window ending at recvTimecode are handled, so a call may handle several packets or none.
	 */
	public void handlePacket(long recvTimecode, IMediaStream stream, AMFPacket packet) 
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(recvTimecode, stream, packet);
		else
		{
			packetSorter.addPacket(packet, recvTimecode);

			List<AMFPacket> packets = packetSorter.getPackets(recvTimecode, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket pkt : packets)
					handlePacketSorted(recvTimecode, stream, pkt);
			}
		}
	}
	
	/**
	 * Handles one packet by message type: 8 audio, 9 video, 18 or 15 data. Any exception inside
	 * the try is logged and swallowed, and the backwards-timecode check at the end runs either
	 * way.
	 */
	public void handlePacketSorted(long recvTimecode, IMediaStream stream, AMFPacket packet) 
	{
		int type = packet.getType();
		int size = packet.getSize();
		long timecode = packet.getAbsTimecode();
		
		// Milliseconds to 100-nanosecond units: 1500 ms becomes 15,000,000.
		long timecodeNS = timecode * 10000L;

		// The label lets the MP3 path leave a too-short packet with break, skipping the rest of
		// the try block but still reaching the backwards-timecode check.
		packetHandling:
		try
		{
			// /////////////////////////////////////////////////////
			// generate any live data fragments at the requested frequency
			if (	smoothStreamingPacketizer.enableDataEvents &&
					(lastLiveDataRequestTimecode == -1 ||
					timecode >= (lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)))
			{
				// Fires on the first packet, then whenever the timecode is at least
				// dataEventFrequency ms past the last request; with 2000 and a last request at
				// 10000, the next fires at the first packet at 12000 or later. The request time is
				// updated even when no data-track handler exists.
				performDataTrackCallbacks(timecode);
				lastLiveDataRequestTimecode = timecode;
			}
			
			// /////////////////////////////////////////////////////
			// Audio Data
			if (type == 8)
			{
				// Audio needs at least the FLV sound byte and a second byte, which for AAC is the
				// packet type.
				if (size >= 2)
				{
					byte[] bufData = packet.getData();
					
					// Masking turns the signed bytes into values from 0 to 255.
					int byte0 = bufData[0] & 0x00FF;
					int byte1 = bufData[1] & 0x00FF;

					int audioCodec = FLVUtils.getAudioCodec(byte0);

					// Only FLV sound formats 10 (AAC) and 2 (MP3) are handled; other audio is
					// ignored.
					if (audioCodec == 10 || audioCodec == 2)
					{
						// For AAC the second byte is the packet type: 0 is the codec config, 1 is
						// raw frames, and any other value is ignored.
						if (audioCodec == 10 && byte1 != 1)
						{
							if (byte1 == 0)
							{
								// decode the aac codec config
								AACFrame aacframe = AACUtils.decodeAACCodecConfig(bufData, 2);

								// A null decode keeps the previous rate and channel values, but
								// the FourCC, tag and WaveFormatEx are still set below.
								if (aacframe != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacframe.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacframe.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Channels times 2 bytes, matching the 16-bit sample size set
									// above; stereo gives 4.
									mediaInfoAudio.setAudioPacketSize(aacframe.getChannels() * 2);
								}

								mediaInfoAudio.setAudioFourCC(Base64.getChars("", 1006 / 154));
								mediaInfoAudio.setAudioTag(Base64.getChars("", 19 * 33));

								// Built from the config bytes after the two header bytes; its
								// presence is what lets AAC frames be packaged.
								byte[] wavefmtx = AACUtils.codecConfigToWaveFormatEX(bufData, 2, size - 2);
								mediaInfoAudio.setAudioWaveFormatEx(wavefmtx);
							}
						}
						else
						{
							if (audioCodec == 2)
							{
								// MP3 has no separate config packet, so the first MP3 frame header
								// is parsed once to fill the media info; later frames skip this.
								if (mediaInfoAudio.getAudioWaveFormatEx() == null)
								{
									// Needs the sound byte plus a 4-byte MP3 frame header.
									if (size < 5)
										break packetHandling;

									// Copies the 4 bytes after the FLV sound byte, which hold the
									// MP3 frame header.
									byte[] mp3FrameHdr = new byte[4];
									System.arraycopy(bufData, 1, mp3FrameHdr, 0, mp3FrameHdr.length);
									byte[] wavefmtx = MP3Utils.mp3FrameToWaveFormatEX(mp3FrameHdr);

									// Without a WaveFormatEx the frame is not packaged, and the
									// next MP3 packet tries again.
									if (wavefmtx != null)
									{
										mediaInfoAudio.setAudioWaveFormatEx(wavefmtx);
									}

									MP3HeaderData mp3header = new MP3HeaderData();
									// A sync word of zero leaves rate and channels unchanged.
									int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3FrameHdr, mp3header);
									if (syncWord != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3header);

										int rate = MP3BufferedDecoder.frequency(mp3header) ;
										// Channel modes 0 to 2 are two-channel and 3 is mono; the
										// default of 2 covers any other value.
										int channelCount = 2;
										switch (mp3header.h_mode)
										{
											case 0:
												channelCount = 2;
												break; // stereo
											case 1:
												channelCount = 2;
												break; // joint stereo
											case 2:
												channelCount = 2;
												break; // dual channel (stereo)
											case 3:
												channelCount = 1;
												break; // single channel
										}

										mediaInfoAudio.setAudioSamplingRate(rate);
										mediaInfoAudio.setAudioChannels(channelCount);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channelCount * 2);
									}

									mediaInfoAudio.setAudioFourCC(FileChunk.replace(96 + 47, ""));
									mediaInfoAudio.setAudioTag(mp3header.h_layer < 3 ? FileChunk.replace(121 + 48, "") : FileChunk.replace(45 * 3, ""));
									// Headers with h_layer below 3 get the other audio tag and a
									// warning naming that layer's object type.
									if (mp3header.h_layer < 3)
									{
										String logPrefix = Base64.getChars("", 91 + 45);
										logPrefix += MP3Utils.layerToObjectType(mp3header.h_layer);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.replace(1232 / 207, "")
												+ stream.getContextStr() + FileChunk.replace(51 * 29, "") + logPrefix + FileChunk.replace(35 - 24, ""));
									}
								}
							}

							// /////////////////////////////////////////////////////
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// Decides whether the open audio fragment ends before this packet;
								// if so, this packet starts the next fragment.
								if (pendingAudioFragment != null)
								{
									boolean nextFragment = false;
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									{
										// Aligned rule: cut once the fragment has a start and at
										// least one frame, and either a keyframe came since the
										// last audio cut or durationAccum exceeds
										// smoothFragmentMaximumAudioDuration ms (a maximum of 4000
										// allows 40,000,000 units).
										nextFragment = pendingAudioFragment.startTime >= 0 
												&& pendingAudioFragment.frames.size() > 0 
												&& (videoHitKeyFrame ||
												(pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)));
									}
									else
									{
										// Unaligned rule: cut when this timecode is before the
										// fragment start or more than
										// smoothFragmentTargetAudioDuration ms past it; with a
										// target of 2000, a fragment starting at 0 is cut by the
										// first packet after 20,000,000.
										nextFragment = pendingAudioFragment.startTime >= 0 && (timecodeNS < pendingAudioFragment.startTime || timecodeNS - pendingAudioFragment.startTime > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000));
									}
									if (nextFragment)
									{
										videoHitKeyFrame = false;
										// Duration runs to this packet's timecode; a negative
										// result, from a timecode before the start, is replaced by
										// the summed frame gaps.
										pendingAudioFragment.duration = timecodeNS - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0)
										{
											pendingAudioFragment.duration = this.recalculateDuration(pendingAudioFragment, timecodeNS);
										}

										// hold finished fragments until enough read-ahead fragments exist to build their headers
										pendingAudioFragments.add(pendingAudioFragment);

										// Closes the fragment in the packetizer, builds headers
										// for every queued fragment that now has enough
										// successors, and hands each to the packetizer keyed by
										// its start time.
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecodeNS);
										Map<Long, SmoothStreamingFragmentHeader> headerMap = buildAudioFragmentHeaders(pendingAudioFragments);
										Iterator<Long> keyIterator = headerMap.keySet().iterator();
										while(keyIterator.hasNext())
										{
											Long n = keyIterator.next();
											SmoothStreamingFragmentHeader header = headerMap.get(n);
											smoothStreamingPacketizer.setFragmentAudioHeader(n, header, mediaInfoAudio);
										}
										headerMap.clear();
										// Clearing lets the block below open the next fragment at
										// this packet.
										pendingAudioFragment = null;
									}
								}

								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									// A new fragment starts at this packet's timecode when its
									// start time is still -1.
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = timecodeNS;
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									// Encrypted audio collects per-sample encryption data in the
									// fragment for its header.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}

								// A backwards audio timecode is counted and the packet dropped,
								// though a fragment may already have been opened for it above.
								if (lastAdjAudioTimecode >= 0 && timecodeNS < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 124 + 7)+smoothStreamingPacketizer.getContextStr()+FileChunk.replace(1288 / 227, "")+timecodeNS+""+lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									if (lastAdjAudioTimecode >= 0)
									{
										// Gap to the previous accepted audio frame, summed into
										// durationAccum for the aligned cut rule.
										long delta = timecodeNS - lastAdjAudioTimecode;
										if (delta <= 0)
										{
											// two audio frames with the same timecode: estimate the frame duration
											int samplingRate = 48000;
											if (mediaInfoAudio != null)
												samplingRate = mediaInfoAudio.getAudioSamplingRate();
											
											// Equal timecodes get an estimated gap of samplingRate
											// / audioSamplesPerFrame; with 48000 and 1024 this is
											// 46 after integer division.
											delta = samplingRate / audioSamplesPerFrame;
										}
										pendingAudioFragment.durationAccum += delta;
									}
									lastAdjAudioTimecode = timecodeNS;
									lastAdjAudioTimecodeBackwardsCount = 0;

									int headerLen = 1;	// FLV audio tag header is one byte for MP3
									if (audioCodec == 10)
										headerLen = 2;	// and two bytes for AAC

									// create a media packet
									SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
									mediaPacket.setType(8);
									mediaPacket.setTimecode(timecodeNS);
									// With encryption the encryptor's fragments become the sample
									// data; if it returns null, the packet is still queued without
									// them.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, bufData, headerLen, size - headerLen);
										if (playReadyEncryptionResult != null)
										{
											mediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
											pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
										}
									}
									else
									{
										// Unencrypted frames carry the payload after the one- or
										// two-byte FLV header.
										mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(bufData, headerLen, size - headerLen));
									}

									// add the media packet
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
									pendingAudioFragment.frames.add(mediaPacket);
									pendingAudioFragment.size += mediaPacket.getSize();
								}
							}
						}
					}
				}
			}
			// /////////////////////////////////////////////////////
			// Video Data
			else if (type == 9)
			{
				// Needs the 5-byte FLV video header (frame/codec byte, AVC packet type, 3-byte
				// composition time); the payload starts at offset 5.
				if (size >= 5)
				{
					byte[] data = packet.getData();
					int offset = 5;
					int length = size - offset;

					int byte0 = data[0] & 0x00FF;
					int byte1 = data[1] & 0x00FF;

					int videoCodec = FLVUtils.getVideoCodec(byte0);

					// Only codec 7 (AVC) is handled; packet type 0 is the sequence header, 1 is
					// NAL units, and other values are ignored.
					if (videoCodec == 7)
					{
						if (videoCodec == 7 && byte1 != 1)
						{
							if (byte1 == 0)
							{
								// decode the AVC codec config
								h264CodecConfigPart = H264Utils.breakApartAVCC(data, offset, length);
								// The decoded info supplies the dimensions below and the NAL
								// length size used later to normalize frames.
								h264CodecConfigInfo = H264Utils.decodeAVCC(data, offset);
								if (h264CodecConfigPart != null)
								{
									byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(privateData);
								}
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.getChars("", 17 * 51));
							}
						}
						else
						{
							// /////////////////////////////////////////////////////
							// Handle AVC
							int frameType = FLVUtils.getFrameType(byte0);

							// Any AVC frame packet marks video as present, even one dropped while
							// waiting for a keyframe, which switches audio to the aligned rule.
							videoExists = true;

							int ctsOffsetMS = 0;
							if (videoCodec == 7 && size >= 5)
							{
								// Composition time offset scaled by 10000 into the same 100 ns
								// units as timecodeNS, stored as the sample's CTTS.
								ctsOffsetMS = FLVUtils.getVideoTimecodeOffset(data) * 10000;
							}

							// Frames are dropped until the first keyframe (FLV frame type 1);
							// after that every frame passes this check.
							if (!waitingForKeyFrame || (frameType == 1))
							{
								if (frameType == 1)
									videoHitKeyFrame = true;
								
								waitingForKeyFrame = false;

								// did we get codec config yet?
								if (h264CodecConfigPart == null)
								{
									// fall back to the stream's codec config packet
									AMFPacket cfgPacket = stream.getVideoCodecConfigPacket(timecode);
									// With no sequence header seen yet, the stream's stored config
									// packet is parsed past its 5-byte header; if neither exists,
									// frames are dropped.
									if (cfgPacket != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(cfgPacket.getData(), 5, cfgPacket.getSize() - 5);
								}

								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										// Video fragments end only at a keyframe, and only when
										// the open one already holds frames.
										boolean nextFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
										if (nextFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											// check for shortcut break and delay 4 counts
											long dur = timecodeNS - pendingVideoFragment.startTime;
											// A keyframe less than
											// smoothMinimumVideoFragmentDuration ms after the
											// fragment start skips the cut while the skip count is
											// below 4. With a minimum of 2000, a keyframe 1 s in
											// gives 10,000,000, below 20,000,000, so the count
											// rises and no cut happens for the first three such
											// keyframes.
											if (dur > 0)
											{
												if (dur < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
												{
													videoMinDurationSkipBreakCount++;
													if (videoMinDurationSkipBreakCount < 4)
														nextFragment = false;
												}
											}
										}

										if (nextFragment)
										{
											pendingVideoFragment.duration = timecodeNS - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
											{
												pendingVideoFragment.duration = this.recalculateDuration(pendingVideoFragment, timecodeNS);
											}

											// hold finished fragments until enough read-ahead fragments exist to build their headers
											pendingVideoFragments.add(pendingVideoFragment);

											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecodeNS);
											// The skip count restarts with each cut.
											videoMinDurationSkipBreakCount = 0;

											// once the duration cycle is filled, log the recent fragment durations;
											// warn if any of them is 4.1 seconds or longer
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											// Stores each closed fragment's duration in a ring of
											// three slots.
											fragmentDurationIndex++;
											// The index only grows, so this matches once, after
											// the third closed fragment since the last full reset,
											// and the summary is logged just that one time.
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String fragStr = "";
												boolean fragDurationOK = true;
												for (int i = 0; i < fragmentDurations.length; i++)
												{
													if (i > 0)
														fragStr += "";

													// 100 ns units to seconds, truncated to tenths:
													// 41,000,000 becomes 41, then 4.1, which triggers
													// the warning, while 40,999,999 gives 4.0.
													double duration = fragmentDurations[i] / 1000000L / 10.0;
													if (duration >= 4.1)
														fragDurationOK = false;

													fragStr += duration + "";
												}

												if (fragDurationOK)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", -21 - 48)+smoothStreamingPacketizer.getContextStr()+FileChunk.replace(63 * 35, "")+fragStr+"");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.replace(98 + 106, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.replace(53 * 31, "")+fragStr+"");
											}

											// add the built header to the fragment
											Map<Long, SmoothStreamingFragmentHeader> headerMap = buildVideoFragmentHeaders(pendingVideoFragments);
											// Same header hand-off as for audio, keyed by fragment
											// start time.
											Iterator<Long> keyIterator = headerMap.keySet().iterator();
											while(keyIterator.hasNext())
											{
												Long n = keyIterator.next();
												SmoothStreamingFragmentHeader header = headerMap.get(n);
												smoothStreamingPacketizer.setFragmentVideoHeader(n, header, mediaInfoVideo);
											}
											headerMap.clear();
											pendingVideoFragment = null;
										}
									}

									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = timecodeNS;
										// The packetizer is given this frame's timecode as the
										// fragment start.
										smoothStreamingPacketizer.startFragmentVideo(timecodeNS);
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}

									// As for audio, a backwards video frame is counted and
									// dropped.
									if (lastAdjVideoTimecode >= 0 && timecodeNS < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.replace(17 * 49, "")+smoothStreamingPacketizer.getContextStr()+Base64.getChars("", 926 / 183)+timecodeNS+""+lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = timecodeNS;
										lastAdjVideoTimecodeBackwardsCount = 0;

										// Frames are rewritten so every NAL length field is 4
										// bytes; 4 is assumed when no decoded config exists, and a
										// null conversion leaves the data unchanged.
										int nalUnitLenSize = 4;
										if (h264CodecConfigInfo != null)
											nalUnitLenSize = h264CodecConfigInfo.nalUnitLen;

										if (nalUnitLenSize != 4)
										{
											byte[] tempData = H264Utils.fixNALUnitSizeLen(data, offset, length, nalUnitLenSize, 4);
											if (tempData != null)
											{
												data = tempData;
												offset = 0;
												length = data.length;
											}
										}

										// build the packet's fragment list
										PacketFragmentList packetFragmentList = null;
										// Major version 2 or above keeps length-prefixed NAL units
										// and may encrypt them, leaving
										// smoothPlayReadyH264ClearSize bytes clear; lower versions
										// split the packet into delimited NAL units using the
										// config parts.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, offset, length, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (playReadyEncryptionResult != null)
												{
													packetFragmentList = playReadyEncryptionResult.getFragments();
													pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
												}
											}
											else
											{
												packetFragmentList = new PacketFragmentList();
												packetFragmentList.addPacketFragment(new PacketFragment(data, offset, length));
											}
										}
										else
											packetFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, length, frameType, h264CodecConfigPart);

										// A null list, as from an encryption that returned null,
										// drops the frame.
										if (packetFragmentList != null)
										{
											SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
											mediaPacket.setType(9);
											mediaPacket.getFragmentList().addPacketFragments(packetFragmentList);
											mediaPacket.setTimecode(timecodeNS);
											mediaPacket.setCTTS(ctsOffsetMS);
											mediaPacket.setFrameType(frameType);

											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
											pendingVideoFragment.frames.add(mediaPacket);
											pendingVideoFragment.size += packetFragmentList.size();
										}
									}

								}
							}

						}
					}
				}
			}
			else if ((type == 18 || type == 15) 
			&& smoothStreamingPacketizer.enableDataEvents)
			{
				// send data packets to listener
				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
				// Data messages reach the data handler only when data events are enabled;
				// otherwise they are ignored.
				if (dataHandler != null)
					dataHandler.onFillChunkDataPacket(packet);
			}
		}
		catch (Exception e)
		{
			// Logged with a stack trace; state changed before the exception stays changed.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars("", 61 * 11)+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track resets timing through
		// resetStream, so the next packet is accepted whatever its timecode.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.replace(37 * 61, "")+smoothStreamingPacketizer.getContextStr()+Base64.getChars("", 333 / 98)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.getChars("", 980 / 229));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second from the summed sizes and durations. 500,000 bytes over 20,000,000 units (2
	 * s) gives 4,000,000 × 10,000,000 / 20,000,000 = 2,000,000.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		// bits per second from the summed fragment sizes and the summed
		// fragment durations (in 100ns units)
		int bitrate = 0;
		long durationAccum = 0;
		long sizeAccum = 0;
		for (SmoothStreamingPendingFragment pf : pendingFragments)
		{
			durationAccum += pf.duration;
			sizeAccum += pf.size;
		}
		// A zero total duration returns 0, so the caller leaves the bitrate unset and tries again
		// on the next build.
		if (durationAccum > 0)
			bitrate = (int)(((sizeAccum*8)*10000000) / durationAccum);
		
		return bitrate;
	}
	
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		// Each pass turns the oldest fragment into a header while more than readAheadSize remain,
		// so the list ends with readAheadSize fragments queued.
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Estimated from all queued fragments before the oldest is removed, and kept once
			// positive.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 13 * 63)+smoothStreamingPacketizer.getContextStr()+FileChunk.replace(-21 - -61, "")+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{			
				// The oldest fragment ends where the next queued one starts, and the fragments
				// still queued after it supply the read-ahead entries.
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
				long endTimecode = nextPendingFragment.startTime;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = endTimecode;					// start time of the following fragment
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData; 
				// The encryption sample data is flushed before the size is computed and the boxes
				// are written.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				// build fragment header
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				// set any read ahead fragment times
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// The buffer is sized first; the writers then fill it in box order, each returning
				// the next offset, and writeStopMDAT is given the media size.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mediaSize = MP4FragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];

				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(data, offset, context, media);
				// The PlayReady track box is written only for encrypted fragments.
				if (media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(data, offset, context);
				offset = MP4FragmentWriter.writeStopMDAT(data, offset, context, mediaSize);

				// create a header
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(data, 0, fragmentSize));
				// Keyed by the same start time the fragment was started under in the packetizer.
				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars("", 110 / 31)+e.toString());
				e.printStackTrace();
			}
		}

		return headers;
	}
		
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		// Same procedure as buildVideoFragmentHeaders, except that it estimates and sets the audio
		// bitrate.
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 79 + 45)+smoothStreamingPacketizer.getContextStr()+Base64.getChars("", 865 / 128)+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{			
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
				long endTimecode = nextPendingFragment.startTime;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = endTimecode;					// start time of the following fragment
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData; 
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				// build fragment header
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;

				// set any read ahead fragment times
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mediaSize = MP4FragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];

				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(data, offset, context, media);
				if (media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(data, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(data, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(data, offset, context);
				offset = MP4FragmentWriter.writeStopMDAT(data, offset, context, mediaSize);

				// create a header
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(data, 0, fragmentSize));
				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.replace(99 - 67, "")+e.toString());
				e.printStackTrace();
			}
		}

		return headers;
	}
	
	/**
	 * Builds text-track headers for queued data fragments. The end of each comes from its own
	 * duration, not from the next start, and its payload string is copied after the mdat header; a
	 * null payload becomes empty.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{			
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
				String payload = pendingFragment.dataPayload;
				
				if (payload == null)
					payload = "";
					
				long startTime = pendingFragment.startTime;
				long duration = pendingFragment.duration;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;

				// build fragment header
				media.startTimecode = startTime;
				media.duration = duration;

				// set any read ahead fragment times
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// The payload's character count sizes the buffer and the mdat, and its bytes are
				// copied at the offset returned by writeStartMDAT.
				int dataPayloadSize = payload.length();
				int fragmentSize =  MP4TextTrackFragmentWriter.getFragmentSize(media) + dataPayloadSize;

				byte[] data = new byte[fragmentSize];

				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(data, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(data, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(data, offset, context);
				MP4TextTrackFragmentWriter.writeStopMDAT(data, offset, context, dataPayloadSize);

				// add the data
				System.arraycopy(payload.getBytes(), 0, data, offset, payload.length());
				
				// create a header
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(data, 0, fragmentSize));
				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.replace(74 + 110, "")+e.toString());
				e.printStackTrace();
			}
		}

		return headers;
	}
	
	/**
	 * Asks the data-track handler for text at this timecode and queues a data fragment lasting
	 * dataEventFrequency ms. When more than readAheadSize are queued, headers for the oldest go to
	 * the packetizer. Nothing happens without a handler.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String dataStr = dataTrackHandler.getTrackData(timecode);
		
		long timecodeNS = timecode * (long) 10000;
		// A frequency of 2000 ms gives a duration of 20,000,000 units.
		long durationNS = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = timecodeNS;
		pendingFragment.duration = durationNS;
		pendingFragment.dataPayload = dataStr;

		pendingDataFragments.add(pendingFragment);

		Map<Long, SmoothStreamingFragmentHeader> headerMap = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> keyIterator = headerMap.keySet().iterator();
		while(keyIterator.hasNext())
		{
			Long n = keyIterator.next();
			SmoothStreamingFragmentHeader header = headerMap.get(n);
			// Every data fragment is added with the current frequency as its duration.
			smoothStreamingPacketizer.addDataFragment(n, durationNS, header);
		}
		headerMap.clear();
	}
}
