/*
 * Turns a live stream's incoming audio, video and data packets into timed chunks handed to a
 * pluggable chunk writer. handlePacket can reorder packets through a time-window sorter, then
 * classifies each one, learns codec parameters from config packets, drops video before the first
 * key frame and any packet whose timecode runs backwards, moves AAC and MP3 timestamps onto a
 * sample-exact 90 kHz clock, and wraps what survives in holders. handleHolder runs each holder
 * through handleHolderInternal, which picks chunk boundaries and either writes the holder into the
 * open chunk or parks it in savedHolders to be replayed later. setChunkWriter has to be called
 * before any packet arrives, because codec checks and all output go through the writer, and all
 * state lives in plain fields with no locking.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Outcome of one handleHolderInternal call: saveHolder asks the caller to keep the holder in
	 * savedHolders rather than drop it, and rebuildSaved asks it to replay the saved list.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean rebuildSaved = false;
	}

	public static final int STREAMMODE_AUDIOVIDEO = 1;
	/**
	 * Picked when codecs lock with no video codec, or when the writer does not packetize video;
	 * from then on, video holders fail the codec check and are dropped.
	 */
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * When set, the next key frame (or, with no valid video codec, the next valid holder) forces a
	 * chunk end, and the flag is cleared.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are discarded until a key frame arrives; doStreamReset sets this again.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, -1 before the first one; a packet below it counts as
	 * backwards and is not kept.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC position counted in samples at lastAACSampleRate, not in milliseconds.
	 */
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	/**
	 * Running MP3 position in samples at lastMP3SampleRate.
	 */
	protected long lastMP3Timecode = -1;

	/**
	 * Pending group holder that collects audioGroupCount audio holders before they are handed on
	 * as one.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	protected int videoCodec = -1;
	protected int audioCodec = -1;

	/**
	 * Until this is true, every holder is parked; codecLockStartTimecode is the first parked
	 * holder's timecode, used to time out the wait.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;

	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders held back from the current chunk, in arrival order, waiting for a codec lock or a
	 * chunk boundary.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Grouping is active only for values above 1.
	 */
	protected int audioGroupCount = 0;
	protected int waitForCodecTime = 9000;

	/**
	 * Target chunk length in the packets' millisecond timecodes; key-frame chunk ends fall on
	 * multiples of it.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video key frames are judged by decode time plus the packet's composition offset.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Zero or below bypasses the sorter entirely.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/**
	 * Scratch buffer and header reused for each MP3 packet's 4-byte frame header.
	 */
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;

	/**
	 * Codec info for the chunk being built; each one is passed to the writer once per chunk,
	 * tracked by the Sent flags.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * chunkHitEndKey marks that a key frame qualified to start the next chunk, at
	 * chunkHitEndKeyTimecode; chunkLastAudioTimecode is the end time of the latest audio holder,
	 * used to finish the audio up to that key frame.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;

	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;

	/**
	 * A chunk end is deferred: sendEndChunk makes the next valid holder close the chunk, with its
	 * own timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Config packet seen while waiting for a key frame, emitted just before the next accepted
	 * video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Counts of consecutive backwards packets per type; each warning flag limits its message to
	 * one per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest decoded codec info, attached to every audio or video holder that is created.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Resets the per-stream timing state and logs the stream's context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 49 * 39) + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	/**
	 * Clears only timecode baselines, warning state, the key-frame wait and the sorter; the codec
	 * lock, chunk state, savedHolders and lastDataTimecode carry over. Packets still held by the
	 * old sorter are no longer read.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the instance name and the stream name for log lines.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With sorting on, each arrival is stamped with wall-clock milliseconds, and the sorter
	 * returns whatever falls outside the packetSortTime window, which may be none or several
	 * packets per call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			long nowt = System.currentTimeMillis();

			packetSorter.addPacket(amfPacket, nowt);

			List<AMFPacket> pktList = packetSorter.getPackets(nowt, packetSortTime);

			if (pktList.size() > 0)
			{
				Iterator<AMFPacket> it = pktList.iterator();
				while (it.hasNext())
				{
					AMFPacket pkt = it.next();
					handlePacketSorted(stream, pkt);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * Classifies the packet, updates codec info and timestamps, turns it into a holder and passes
	 * it to handleHolder. Exceptions are logged and swallowed, so the next packet is processed
	 * normally.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean sorted)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int amfType = amfPacket.getType();
			int packetSize = amfPacket.getSize();

			// Zero-size packets are skipped, but the backwards-count check at the end still runs.
			if (packetSize>0)
			{
				boolean saveData = true;
				boolean audioConfig = false;
				boolean videoConfig = false;
				boolean videoKey = false;

				// Before the codec lock, the publish codec ids are polled on every packet until
				// each one is known, and each is logged when first found.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(-11 - 59, "") + getContextStr(stream) + FileChunk.replace(1306 / 198, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.replace(67 + 44, "") + isValidVideoCodec(videoCodec));
						}
					}

					if (audioCodec == -1)
					{
						audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 1644 / 251) + getContextStr(stream) + Base64.getChars("", 47 * 15) + FLVUtils.audioCodecToString(audioCodec) + Base64.getChars("", 44 - -2) + isValidAudioCodec(audioCodec));
						}
					}
				}

				int videoCodecId = -1;
				int audioCodecId = -1;

				// packet types: 8 = audio, 9 = video, 18 = data
				switch (amfType)
				{
					case 9:
						// The codec id comes from the packet's first byte, the FLV video tag
						// header.
						videoConfig = FLVUtils.isVideoCodecConfig(amfPacket);
						videoKey = FLVUtils.isVideoKeyFrame(amfPacket);
						videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

						if (!isValidVideoCodec(videoCodecId))
						{
							saveData = false;
							break;
						}

						if (videoConfig)
						{
							switch (videoCodecId)
							{
								case 7:

									// An FLV AVC packet has a 5-byte header before the decoder
									// configuration record, so a packet of 5 bytes or fewer is not
									// decoded and codecInfoVideo keeps its previous value.
									H264CodecConfigInfo videoConfigInfo = packetSize > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
									if (videoConfigInfo != null)
									{
										// Copies everything after the header, e.g. a 40-byte
										// packet yields 35 bytes of config.
										byte videoConfigData[] = new byte[amfPacket.getSize() - 5];
										System.arraycopy(amfPacket.getData(), 5, videoConfigData, 0, videoConfigData.length);
										codecInfoVideo = new MediaCodecInfoVideo();
										codecInfoVideo.setCodecId(7);
										codecInfoVideo.setVideoLevel(videoConfigInfo.levelIDC);
										codecInfoVideo.setVideoProfile(videoConfigInfo.profileIDC);
										codecInfoVideo.setVideoWidth(videoConfigInfo.width);
										codecInfoVideo.setVideoHeight(videoConfigInfo.height);
										codecInfoVideo.setDisplayWidth(videoConfigInfo.displayWidth);
										codecInfoVideo.setDisplayHeight(videoConfigInfo.displayHeight);
										codecInfoVideo.setFrameRate(videoConfigInfo.frameRate);
										codecInfoVideo.setCodecConfig(videoConfigData);
									}
									break;
								case 8:
									byte vp8Data[] = amfPacket.getData();
									codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(vp8Data, 5, vp8Data.length - 5);
									break;
								default:
									break;
							}

						}

						// Non-key video is dropped while waiting; a config packet seen meanwhile
						// is kept so it can precede the first key frame.
						if (waitForKeyFrame)
						{
							if (videoKey)
								waitForKeyFrame = false;
							else
							{
								saveData = false;
								if (videoConfig)
									saveVideoCodecConfig = amfPacket;
							}
						}

						break;
					case 8:
						audioConfig = FLVUtils.isAudioCodecConfig(amfPacket);
						audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

						if (!isValidAudioCodec(audioCodecId))
						{
							saveData = false;
							break;
						}

						if (audioConfig)
						{
							switch (audioCodecId)
							{
								case 10:
									// AAC packets have a 2-byte header before the config, so at
									// least 2 config bytes are required; aacFrame is kept for the
									// sample count used in timestamp smoothing.
									aacFrame = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
									if (aacFrame != null)
									{
										byte aacConfigData[] = new byte[amfPacket.getSize() - 2];
										System.arraycopy(amfPacket.getData(), 2, aacConfigData, 0, aacConfigData.length);
										codecInfoAudio = new MediaCodecInfoAudio();
										codecInfoAudio.setCodecId(10);
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
										codecInfoAudio.setCodecConfig(aacConfigData);
									}
									break;
								case 9:
									byte vorbisData[] = amfPacket.getData();
									codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(vorbisData, 2, vorbisData.length - 2);
									break;
								default:
									break;
							}
						}

						// For MP3, codec info is built once from the frame header at bytes 1 to 4,
						// and only while no codec info exists yet.
						if (audioCodecId == 2)
						{
							if (codecInfoAudio == null && amfPacket.getSize() >= 5)
							{
								byte mp3HeaderBuf[] = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);

								// A non-zero result means a frame header was found; decodeHeader
								// then fills mp3HeaderData.
								int headerResult = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (headerResult != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerResult, 0, mp3HeaderData);

									// only mode 3 yields a single channel
									int channels = 2;
									switch (mp3HeaderData.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}

									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(2);
									codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									codecInfoAudio.setAudioChannels(channels);
									codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

								}
							}
						}

						break;
					case 18:
						// Data packets are always kept at this stage.
						saveData = true;

						break;
					default:
						saveData = false;
						break;

				}

				if (saveData)
				{
					if (amfType == 9)
					{
						// A backwards video packet is dropped and counted; lastVideoTimecode is
						// left alone so one late packet does not move the baseline.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", -46 - 60) + getContextStr(stream) + FileChunk.replace(-38 - -37, "") + timecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lastAdjVideoTimecodeBackwardsCount = 0;

							if (saveData)
							{
								if (saveVideoCodecConfig != null)
								{
									// The parked config gets the current packet's timecode and is
									// flagged as config, so it lands in the same chunk as the key
									// frame that follows.
									LiveStreamPacketizerPacketHolder csHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90L);
									saveVideoCodecConfig = null;
									handleHolder(csHolder);
								}

								// Millisecond timecodes become 90 kHz ticks, e.g. 1000 ms gives
								// 90000.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 9, videoCodecId, videoConfig, timecode, timecode * 90L);
								holder.setKey(videoKey);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(holder);
							}
						}
					}
					else if (amfType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 15 * 41) + getContextStr(stream) + Base64.getChars("", 27 + 85) + timecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}

							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lastAdjAudioTimecodeBackwardsCount = 0;
							// The default is milliseconds times 90; the MP3 and AAC branches below
							// may replace it with a sample-exact value.
							long normalizedTimecode = timecode * 90L;

							// Keeps a running sample count and trusts it while it agrees with the
							// packet within 1 ms. At 44100 Hz with 1152 samples per frame, a first
							// packet at 1000 ms sets 44100; the next at 1026 ms gives 45252
							// samples, which is 1026 ms (drift 0), so the normalized value becomes
							// 92351. A larger drift resyncs the count from the packet's own
							// timecode.
							if (packetSize >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);

								int headerResult = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (headerResult != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerResult, 0, mp3HeaderData);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									// A first packet or a sample-rate change restarts the count
									// from the packet's timecode.
									if (lastMP3SampleRate == -1 || lastMP3SampleRate != mp3SampleRate)
									{
										lastMP3SampleRate = mp3SampleRate;
										lastMP3Timecode = Math.round((1.0 * timecode * lastMP3SampleRate) / 1000.0);
									}
									else
									{
										long calcTimecode = lastMP3Timecode + samplesPerFrame;
										long calcTimecodeMS = Math.round((1.0 * calcTimecode * 1000.0) / (1.0 * lastMP3SampleRate));
										int drift = (int) Math.abs(calcTimecodeMS - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.replace(23 * 13, "") + drift + FileChunk.replace(718 / 119, "") + calcTimecodeMS + "" + timecode + "" + lastMP3SampleRate);
										if (drift <= 1)
										{
											lastMP3Timecode = calcTimecode;
											normalizedTimecode = Math.round((1.0 * calcTimecode * 90000.0) / (1.0 * lastMP3SampleRate));
										}
										else
										{
											lastMP3Timecode = Math.round((1.0 * timecode * lastMP3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.getChars("", 703 / 105) + lastMP3Timecode);
										}
									}
								}
							}
							else if (!audioConfig)
							{
								// Config packets are skipped here. At 48000 Hz and 1024 samples
								// per frame, 2000 ms sets 96000; a packet at 2021 ms gives 97024
								// samples, 2021 ms, drift 0, so the normalized value is 181920.
								if (audioCodecId == 10 && aacFrame != null)
								{
									if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
									{
										lastAACSampleRate = aacFrame.getSampleRate();
										lastAACTimecode = Math.round((1.0 * timecode * lastAACSampleRate) / 1000.0);
									}
									else
									{
										long calcTimecode = lastAACTimecode + aacFrame.getSampleCount();
										long calcTimecodeMS = Math.round((1.0 * calcTimecode * 1000.0) / (1.0 * lastAACSampleRate));
										int drift = (int) Math.abs(calcTimecodeMS - timecode);
										if (debugAACTimecodes)
											System.out.println(FileChunk.replace(671 / 102, "") + drift + Base64.getChars("", 63 * 19) + calcTimecodeMS + "" + timecode + "" + lastAACSampleRate);
										if (drift <= 1)
										{
											lastAACTimecode = calcTimecode;
											normalizedTimecode = Math.round((1.0 * calcTimecode * 90000.0) / (1.0 * lastAACSampleRate));
										}
										else
										{
											lastAACTimecode = Math.round((1.0 * timecode * lastAACSampleRate) / 1000.0);
											if (debugAACTimecodes)
												System.out.println(FileChunk.replace(881 / 161, "") + lastAACTimecode);
										}
									}
								}
							}

							if (saveData)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 8, audioCodecId, audioConfig, timecode, normalizedTimecode);
								holder.setCodecInfo(codecInfoAudio);

								// With a count of 3, packets a, b and c produce a single
								// handleHolder call after c; the group takes the first member's
								// timecodes, and a partial group stays pending across calls.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, normalizedTimecode);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}

									audioGroupPacket.addHolder(holder);

									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
								{
									handleHolder(holder);
								}
							}
						}
					}
					else if (amfType == 18)
					{
						// Backwards data packets are dropped silently, without counting toward a
						// reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (saveData)
							{
								// audioConfig and videoKey are always false here, since they are
								// set only in the audio and video cases.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 18, -1, audioConfig, timecode, timecode * 90L);
								holder.setKey(videoKey);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 13 * 53) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets of either type, e.g. the 11th late video
		// packet, reset the counters and the stream, so the next packet sets new baselines.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 1 + 85) + getContextStr(stream) + Base64.getChars("", 13 * 21) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.getChars("", -6 - -44));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * Tests the new holder against the current saved count and appends it if asked. On rebuild,
	 * every saved holder, including one just appended, is replayed in order with savedSize 0, so
	 * size limits cannot end a chunk during replay. Holders that ask to be saved again form the
	 * new list, and a rebuild request raised during replay waits for the next call.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder, false, savedHolders.size());

			if (result.saveHolder)
				savedHolders.add(packetHolder);

			if (result.rebuildSaved)
			{
				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				Iterator<LiveStreamPacketizerPacketHolder> it = savedHolders.iterator();
				while (it.hasNext())
				{
					LiveStreamPacketizerPacketHolder holder = it.next();
					HandlerHolderResult fulfillResult = handleHolderInternal(holder, true, 0);
					if (fulfillResult.saveHolder)
						newSavedHolders.add(holder);
				}
				savedHolders.clear();
				savedHolders = newSavedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 43 * 39) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides a holder's fate in two phases: first it waits for a codec lock, then it places chunk
	 * boundaries by key frames (with video) or by duration (without video).
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder packetHolder, boolean fulfillSave, int savedSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		int amfType = -1;
		int codecId = -1;

		long startTimecode = packetHolder.getTimecode();
		long ptsTimecode = packetHolder.getTimecode();
		long ptsOffset = 0;

		amfType = packetHolder.getType();
		// For video, the composition offset is read from the packet; group holders have no packet
		// and keep an offset of 0.
		if (amfType == 9 && packetHolder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		if (chunkBreakOnPTS)
			ptsTimecode = startTimecode + ptsOffset;

		// endTimecode adds the holder's duration and is used for audio catch-up and duration-based
		// ends.
		long endTimecode = startTimecode + packetHolder.getDuration();
		codecId = packetHolder.getCodec();

		// Locks when both codecs are known, when more than maxSaveHolderSize holders are saved, or
		// when more than waitForCodecTime ms pass since the first holder, e.g. first at 0 and no
		// audio codec, a holder at 9001 ms locks. Every holder in this phase is saved, and the
		// locking one also triggers a replay.
		if (!codecIsLocked)
		{
			boolean skipWrite = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = startTimecode;
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				skipWrite = true;
				result.saveHolder = true;
				result.rebuildSaved = true;
			}
			else if (savedSize > maxSaveHolderSize || (startTimecode - codecLockStartTimecode) > waitForCodecTime)
			{
				codecIsLocked = true;
				skipWrite = true;
				result.saveHolder = true;
				result.rebuildSaved = true;
			}
			else
			{
				skipWrite = true;
				result.saveHolder = true;
			}

			if (skipWrite)
			{
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}

				return result;
			}
		}

		boolean validCodec = true;

		if (amfType == 8)
			validCodec = isValidAudioCodec(codecId);
		else if (amfType == 9)
			validCodec = isValidVideoCodec(codecId) && streamMode != STREAMMODE_AUDIO;

		if (validCodec)
		{
			// Closes the previous chunk using this holder's start time, then clears all per-chunk
			// state.
			if (sendEndChunk)
			{
				endChunk(startTimecode);

				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;

				sendEndChunk = false;
			}

			if (chunkStartTimecode == -1)
				chunkStartTimecode = startTimecode;

			boolean endChunk = false;

			// With both codecs valid, a boundary key frame is saved for the next chunk, later
			// video is saved too, and audio keeps going into the current chunk until it reaches
			// the key frame's time.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean isKeyFrame = false;

				if (amfType == 9)
				{
					if (chunkHitEndKey)
					{
						result.saveHolder = true;
						isKeyFrame = packetHolder.isKey();
					}
					else
					{
						if (packetHolder.isKey())
						{
							boolean endChunkOnKey = false;

							MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
							if (mediaCodecInfoVideo != null)
							{
								if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(mediaCodecInfoVideo))
									endChunkOnKey = true;
								if (chunkCodecInfoVideo == null)
									chunkCodecInfoVideo = mediaCodecInfoVideo;
							}

							if (didStreamReset)
							{
								endChunkOnKey = true;
								didStreamReset = false;
							}

							chunkKeyCount++;
							if (chunkStartKeyTimecode < 0)
							{
								chunkStartKeyTimecode = ptsTimecode;
								// The stop point is the next multiple of the target above the
								// first key frame, e.g. target 10000 and first key at 23500 give
								// 30000.
								chunkStopKeyTimecode = chunkDurationTarget * (1 + (ptsTimecode / chunkDurationTarget));
							}

							// Ends on a codec info change, too many key frames, a timecode earlier
							// than the chunk start, or reaching the stop point.
							if (endChunkOnKey || chunkKeyCount > maxChunkKeyCount || startTimecode < chunkStartTimecode || ptsTimecode >= chunkStopKeyTimecode)
							{
								chunkHitEndKeyTimecode = startTimecode;
								chunkHitEndKey = true;

								result.saveHolder = true;
							}
						}
					}
				}
				else if (amfType == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
					chunkLastAudioTimecode = endTimecode;
				}

				if (chunkHitEndKey)
				{
					// The wait ends when the saved list is over the limit, when another key frame
					// arrives, or when audio reaches the key frame; that crossing audio holder is
					// saved.
					if (savedSize > maxSaveHolderSize || isKeyFrame || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
					{
						endChunk = true;

						if (amfType == 8)
							result.saveHolder = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (packetHolder.isKey())
				{
					boolean endChunkOnKey = false;

					MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					if (mediaCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(mediaCodecInfoVideo))
							endChunkOnKey = true;
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = mediaCodecInfoVideo;
					}

					if (didStreamReset)
					{
						endChunkOnKey = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = ptsTimecode;
						chunkStopKeyTimecode = chunkDurationTarget * (1 + (ptsTimecode / chunkDurationTarget));
					}

					if (endChunkOnKey || chunkKeyCount > maxChunkKeyCount || startTimecode < chunkStartTimecode || ptsTimecode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = startTimecode;
						chunkHitEndKey = true;
						endChunk = true;

						result.saveHolder = true;
					}
				}
			}
			else
			{
				boolean endChunkOnKey = false;
				if (didStreamReset)
				{
					endChunkOnKey = true;
					didStreamReset = false;
				}

				if (endChunkOnKey || (savedSize > maxSaveHolderSize || endTimecode < chunkStartTimecode) || ((endTimecode - chunkStartTimecode) >= chunkDurationTarget))
					endChunk = true;
			}

			// Opens the chunk lazily, sends its codec info once, and writes the holder only if the
			// writer accepts its type; otherwise the holder is dropped.
			if (!result.saveHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (packetHolder.getType() == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				}

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				boolean isPacketizeTypeOk = true;
				switch (packetHolder.getType())
				{
					case 8:
						isPacketizeTypeOk = chunkWriter.isPacketizeAudio();
						break;
					case 9:
						isPacketizeTypeOk = chunkWriter.isPacketizeVideo();
						break;
					case 18:
						isPacketizeTypeOk = chunkWriter.isPacketizeData();
						break;
					default:
						break;
				}

				if (isPacketizeTypeOk)
					addToChunk(packetHolder);
			}

			// Only marks the end; the close runs when the next valid holder arrives, and the
			// replay of saved holders then opens the next chunk.
			if (endChunk)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				result.rebuildSaved = true;
			}
		}

		return result;
	}

	/**
	 * These helpers all delegate to chunkWriter; with no writer set they throw
	 * NullPointerException, which the handlers catch and log.
	 */
	protected void startChunk(long startTimecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, startTimecode);
	}

	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}

	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}

	protected void endChunk(long startTimecode)
	{
		chunkWriter.endChunk(startTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * 0 or 1 turns grouping off.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared with the difference between holder timecodes in milliseconds.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor in the key-frame path, so zero makes that path throw.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * The limit is passed once the list holds more than this many holders, i.e. at 501 with the
	 * default.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on every packet; switching to 0 leaves packets still in the sorter unread.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When false, key-frame boundaries use decode timecodes alone.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

}
