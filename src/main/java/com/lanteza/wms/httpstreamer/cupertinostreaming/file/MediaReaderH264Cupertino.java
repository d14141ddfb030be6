/*
 * Builds a segment index for an MP4-family file and then fills each segment with packets read from
 * that file for HTTP live delivery. indexFile reads settings once through applyProperties, sets
 * codec details and bitrates from the moov track atoms, and splits the timeline into index items
 * either at video keyframes or at fixed durations. fillChunk walks the shared sample cursor from
 * an item's start to its stop, wraps each sample in an AMFPacket with a 90 kHz timestamp, and
 * hands the list to a chunker that getChunker builds on first use. indexFile and fillChunk both
 * hold lock while they use the cursor, so calls from different requests are serialized. Audio
 * timing state and the MP3 header cache live in fields and carry over from one fillChunk call to
 * the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Subtracted from chunkDurationMillis when deciding whether a keyframe ends the current item;
	 * with the defaults a keyframe 9500 ms or more after the item start closes it.
	 */
	private int chunkSlackMillis = 500;
	/**
	 * Target item length in milliseconds; it is also the fixed step for files without keyframes,
	 * and half of it (5000 ms by default) is the window fillChunk uses to decide whether the audio
	 * must be repositioned.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * When a play start is given, a keyframe this close to it is used as the first item start;
	 * otherwise the previous keyframe is used so the requested start is covered.
	 */
	private int seekToleranceMillis = 500;
	/**
	 * Only passed on to the chunker.
	 */
	private int audioGroupCount = 3;

	/**
	 * Built on the first fillChunk call by getChunker, using whatever settings are in the fields
	 * at that moment.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Makes applyProperties run once per reader; it is cleared even when no application context
	 * was found.
	 */
	private boolean indexSettingsPending = true;
	/**
	 * One-shot flag for decoding the first video config seen in fillChunk.
	 */
	private boolean videoConfigPending = true;
	/**
	 * One-shot flag shared by both fillChunk paths: the first AAC config either sets the sample
	 * rate fields or is logged, and later configs are ignored.
	 */
	private boolean aacConfigPending = true;
	private boolean forceH264BaselineProfile = false;

	// Debug audio timing checks
	private boolean debugAudioTiming = false;
	/**
	 * Taken from the first AAC config; while it stays -1, audio timestamp smoothing in fillChunk
	 * is skipped.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;

	// MP3 timing
	private boolean debugMp3Timing = false;
	/**
	 * MP3 header values filled by updateMp3Timecodes from the first MP3 packet whose header
	 * decodes; a value of -1 means no header has been decoded yet.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	/**
	 * Reused 4-byte buffer and header holder for decoding, created together the first time an MP3
	 * header is examined.
	 */
	private byte[] mp3SyncBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Smoothing state kept across samples and across fillChunk calls: the sample rate last used
	 * and the running count of audio samples.
	 */
	private long lastAudioRate = -1;
	private long audioTimeAccumulator = -1;

	/**
	 * Same smoothing state as the AAC fields above, for MP3 packets.
	 */
	private long lastMp3Rate = -1;
	private long mp3TimeAccumulator = -1;

	/**
	 * Overwritten from the application context only when it is a Cupertino streamer context; these
	 * values are copied into the chunker when it is built.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	/**
	 * When set, fillChunk hands sample reads to a per-call optimizer whose buffer is
	 * optimizerBufferSize bytes (48 KiB by default).
	 */
	private boolean useRandomAccessOptimizer = false;
	private int optimizerBufferSize = 48 * 1024;

	/**
	 * When set, files without keyframes use stream mode 1 instead of the codec-based mode, and the
	 * chunker receives the same flag.
	 */
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Selects cursor type 0 before handing the open to the base reader.
	 */
	@Override
	public void open(String streamName, String mediaName)
	{
		setCursorType(0);
		super.open(streamName, mediaName);
	}

	/** Applies configuration settings from {@link WMSProperties} */
	private final void applyProperties(IHTTPStreamerCupertinoIndex streamerIndex)
	{
		if (indexSettingsPending)
		{
			IHTTPStreamerApplicationContext appCtx = streamerIndex.getApplicationContext();
			if (appCtx != null)
			{
				// Only this context type carries the data-event and counter-reset flags; with any
				// other type those fields keep their current values.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer appCtxCS = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;

					enableDataEvents = appCtxCS.isEnableDataEvents();
					onChunkStartResetCounter = appCtxCS.isOnChunkStartResetCounter();
				}

				WMSProperties props = appCtx.getProperties();
				WMSProperties propsIS = appCtx.getAppInstance().getHTTPStreamerProperties();

				// Order matters: the HTTP streamer properties of the application instance are read
				// after the application properties and so win when both define a key.
				chunkSlackMillis = props.getPropertyInt(Base64.getChars("", -7 - 9), chunkSlackMillis);
				chunkSlackMillis = propsIS.getPropertyInt(FileChunk.replace(510 / 117, ""), chunkSlackMillis);
				chunkSlackMillis = props.getPropertyInt(Base64.getChars("", -40 - 52), chunkSlackMillis);
				chunkSlackMillis = propsIS.getPropertyInt(FileChunk.replace(-43 - 59, ""), chunkSlackMillis);

				seekToleranceMillis = props.getPropertyInt(FileChunk.replace(49 * 51, ""), seekToleranceMillis);
				seekToleranceMillis = propsIS.getPropertyInt(FileChunk.replace(-56 - 52, ""), seekToleranceMillis);

				chunkDurationMillis = props.getPropertyInt(Base64.getChars("", -60 - -44), chunkDurationMillis);
				chunkDurationMillis = propsIS.getPropertyInt(FileChunk.replace(73 + 30, ""), chunkDurationMillis);
				chunkDurationMillis = props.getPropertyInt(Base64.getChars("", 35 * 21), chunkDurationMillis);
				chunkDurationMillis = propsIS.getPropertyInt(Base64.getChars("", 418 / 114), chunkDurationMillis);

				audioGroupCount = props.getPropertyInt(FileChunk.replace(74 + 6, ""), audioGroupCount);
				audioGroupCount = propsIS.getPropertyInt(Base64.getChars("", 496 / 123), audioGroupCount);

				audioGroupCount = props.getPropertyInt(Base64.getChars("", 55 * 25), audioGroupCount);
				audioGroupCount = propsIS.getPropertyInt(Base64.getChars("", -18 - -2), audioGroupCount);

				// The baseline flag is read twice from the application properties and then twice
				// from the HTTP streamer properties, so the last defined key takes effect.
				forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.replace(43 + 61, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.replace(51 - -58, ""), forceH264BaselineProfile);

				forceH264BaselineProfile = propsIS.getPropertyBoolean(Base64.getChars("", -7 - -35), forceH264BaselineProfile);
				forceH264BaselineProfile = propsIS.getPropertyBoolean(FileChunk.replace(505 / 116, ""), forceH264BaselineProfile);

				debugAudioTiming = props.getPropertyBoolean(FileChunk.replace(41 * 11, ""), debugAudioTiming);
				debugAudioTiming = propsIS.getPropertyBoolean(Base64.getChars("", 5 - 33), debugAudioTiming);
				debugMp3Timing = props.getPropertyBoolean(Base64.getChars("", 59 + 6), debugMp3Timing);
				debugMp3Timing = propsIS.getPropertyBoolean(FileChunk.replace(9 * 47, ""), debugMp3Timing);

				useRandomAccessOptimizer = props.getPropertyBoolean(FileChunk.replace(-23 - 58, ""), useRandomAccessOptimizer);
				useRandomAccessOptimizer = propsIS.getPropertyBoolean(FileChunk.replace(1003 / 205, ""), useRandomAccessOptimizer);
				useRandomAccessOptimizer = props.getPropertyBoolean(FileChunk.replace(103 - 87, ""), useRandomAccessOptimizer);
				useRandomAccessOptimizer = propsIS.getPropertyBoolean(FileChunk.replace(96 + 4, ""), useRandomAccessOptimizer);
				optimizerBufferSize = props.getPropertyInt(FileChunk.replace(31 * 21, ""), optimizerBufferSize);
				optimizerBufferSize = propsIS.getPropertyInt(Base64.getChars("", -35 - -33), optimizerBufferSize);

				// Read from the application properties only, with no HTTP streamer property
				// override.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.getChars("", 47 - 5), packetizeAllStreamsAsTS);
			}

			indexSettingsPending = false;
		}
	}

	/** Builds Cupertino index for an MP4-family file */
	public void indexFile(IHTTPStreamerCupertinoIndex streamerIndex)
	{
		// Settings must be in place before the chunk duration, slack and seek tolerance are used
		// to split the timeline below.
		applyProperties(streamerIndex);

		synchronized(lock)
		{
			try
			{
				streamerIndex.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();
				double audioDuration = 0.0, videoDuration = 0.0;

				// Audio bitrate is total track bytes times 8 divided by the track length in
				// seconds; for example 1,200,000 bytes over 60 s gives 160000.
				QTAtomtrak trakAtom = moovAtom.getAudioTrack(trackIndexAudio);
				if (trakAtom != null)
				{
					long timescale = trakAtom.getMdiaAtom().getTimescale();
					double trackDuration = (double)trakAtom.getMdiaAtom().getDuration()/timescale;
					long size = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						streamerIndex.setAudioBitrate((int)Math.round((size*8L)/trackDuration));
						audioDuration = trackDuration;
					}

					// Remembered for fillChunk, which collects packet payloads for decryption when
					// either track is PlayReady encrypted.
					isPlayReadyEncryptedAudio = trakAtom.isPlayReadySampleInfo();

					QTAtomstbl stbl = trakAtom==null?null:trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfo = streamerIndex.getCodecInfoAudio();
						codecInfo.setCodecId(audioCodec);
						codecInfo.setAudioChannels(stbl.getAudioChannels());
						codecInfo.setAudioSampleFrequency((int)trakAtom.getMdiaAtom().getTimescale());
						// Defaults are the track timescale as sample rate, 1024 samples per frame,
						// and object type 34 for codec id 2 or 2 otherwise; for AAC with a
						// decodable config these are replaced by the decoded values.
						codecInfo.setAudioSamplesPerFrame(1024);
						// Codec id 2 is MP3
						if (audioCodec == 2)
							codecInfo.setAudioObjectType(34);
						else
							codecInfo.setAudioObjectType(2);

						ESDSData esdsData = stbl.getESDSData();
						if (esdsData != null)
						{
							byte[] specData = esdsData.getSpecData();
							if (specData != null)
							{
								codecInfo.setCodecConfig(specData);

								// Codec id 10 is AAC
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specData, 0);

									if (aacFrame != null)
									{
										codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfo.setAudioChannels(aacFrame.getChannels());
										codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}

						// The two branches differ only in the message logged for at most two
						// channels and at most 48000 Hz versus anything larger.
						if (codecInfo.getAudioChannels() <= 2 && codecInfo.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 1095 / 211) + stream.getContextStr() + Base64.getChars("", 572 / 160) + codecInfo.toCodecsStr() + Base64.getChars("", 18 - -41) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.replace(-37 - -48, "") + codecInfo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 107 - 38) + stream.getContextStr() + FileChunk.replace(29 * 51, "") + codecInfo.toCodecsStr() + Base64.getChars("", 67 + 43) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.getChars("", -43 - -47) + codecInfo.toString());
						}
					}
				}

				// The video track follows the same bitrate and duration rule as audio; codec
				// details are filled only when the track has an avcC record.
				trakAtom = moovAtom.getVideoTrack(trackIndexVideo);
				if (trakAtom != null)
				{
					long timescale = trakAtom.getMdiaAtom().getTimescale();
					double trackDuration = (double)trakAtom.getMdiaAtom().getDuration()/timescale;
					long size = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						streamerIndex.setVideoBitrate((int)Math.round((size*8L)/trackDuration));
						videoDuration = trackDuration;
					}

					isPlayReadyEncryptedVideo = trakAtom.isPlayReadySampleInfo();

					QTAtomstbl stbl = trakAtom==null?null:trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						AVCCData avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo codecInfo = streamerIndex.getCodecInfoVideo();
							// Codec id 7 is H.264
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(avcc.getAvcLevel());
							codecInfo.setVideoProfile(avcc.getAvcProfile());
							codecInfo.setVideoWidth(stbl.getFrameWidth());
							codecInfo.setVideoHeight(stbl.getFrameHeight());
							codecInfo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfo.setFrameRate(stbl.getFrameRate());

							byte[] avccBytes = avcc.getAvccBytes();
							if (avccBytes != null)
								codecInfo.setCodecConfig(avccBytes);

							// Profile 66 at level 30 or below only selects which log message is
							// written; nothing else depends on it.
							if (codecInfo.getVideoProfile() == 66 && codecInfo.getVideoLevel() <= 30)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(-50 - 51, "") + stream.getContextStr() + Base64.getChars("", 79 - 67) + codecInfo.toCodecsStr() + FileChunk.replace(63 * 57, "") + codecInfo.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(-55 - -10, "") + stream.getContextStr() + FileChunk.replace(26 + 14, "") + codecInfo.toCodecsStr() + Base64.getChars("", 959 / 146) + codecInfo.toString());
							}
						}
					}
				}

				// The index duration is the longer of the two track durations, in seconds; a
				// missing track counts as 0.
				double maxDuation = Math.max(audioDuration, videoDuration);
				streamerIndex.setDuration(maxDuation);

				// Play start and play duration are in milliseconds; they are compared below with
				// keyframe times from videoTimecodeToTimeMillis.
				long startTime = streamerIndex.getPlayStart();
				long startTimecode = 0;
				long startVideoSample = 0;
				long playDuration = streamerIndex.getPlayDuration();
				long stopTimecode = 0;
				int keyframeCount = 0;
				boolean addLast = true;

				// Holds the time in milliseconds, not a track timecode, and the sample of the
				// latest keyframe before the play start, so the start can fall back to it.
				long lastStartTimecode = startTimecode;
				long lastStartVideoSample = startVideoSample;

				// Split at video keyframes when there are any; otherwise use fixed-length chunks
				if ((keyframeCount = cursor.getVideoKeyFrameCount()) > 0)
				{
					int itemIndex = 0;
					long sample, timecode, timeins;
					boolean found = false;
					for (int i = 0; i < keyframeCount; i++)
					{
						sample = cursor.getVideoKeyFrameSample(i);
						// Negative keyframe samples are skipped and take no part in splitting.
						if (sample < 0)
							continue;

						timecode = cursor.videoSampleToTimecode(sample);
						timeins = cursor.videoTimecodeToTimeMillis(timecode);

						// Find the keyframe to start at when a play start is given
						if (!found && startTime > 0)
						{
							if (timeins < startTime)
							{
								lastStartTimecode = timeins;
								lastStartVideoSample = sample;
								continue;
							}
							if (Math.abs(timeins-startTime) < seekToleranceMillis)
							{
								startTimecode = timeins;
								startVideoSample = sample;
							}
							else
							{
								startTimecode = lastStartTimecode;
								startVideoSample = lastStartVideoSample;
							}
						}
						// With no play start, found is set at the first keyframe, so every
						// keyframe takes part in splitting.
						found = true;

						// Segment for play duration
						if (playDuration > 0 && timeins >= (startTime+playDuration))
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++itemIndex);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(Math.min(startTime+playDuration, duration));
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(-2);
							streamerIndex.addIndexItem(indexItem);
							addLast = false;
							break;
						}

						// Segment for chunk size
						if (timeins-startTimecode >= chunkDurationMillis-chunkSlackMillis)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++itemIndex);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(timeins);
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(sample);
							streamerIndex.addIndexItem(indexItem);

							startTimecode = timeins;
							startVideoSample = sample;
						}
					}

					// The remainder after the last cut becomes a final item; lastVideoSample -1
					// lets fillChunk read to the end of the file.
					if (addLast && keyframeCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++itemIndex);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(startTime+playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(startVideoSample);
						indexItem.setLastVideoSample(-1);
						streamerIndex.addIndexItem(indexItem);
					}
				}
				else
				{
					// Without keyframes the stream mode is 2 for codec id 2 and 3 otherwise, or 1
					// when all streams are packetized as TS, and the timeline is cut into fixed
					// lengths.
					int mode = audioCodec==2?2:3;
					if (packetizeAllStreamsAsTS)
						mode = 1;
					streamerIndex.setStreamMode(mode);

					int itemIndex = 0;
					if (startTime > 0)
						startTimecode = startTime;
					else
						startTimecode = 0;
					stopTimecode = duration;
					if (playDuration > 0)
						stopTimecode = Math.min(duration, startTime+playDuration);
					long playLength = 0;
					// For a stop of 25000 ms and 10000 ms chunks this gives 0–10000, 10000–20000
					// and 20000–25000. A start at or after the stop makes the first length 0 or
					// less, so no item is added. Sample values of -1 send fillChunk down its
					// audio-only path.
					do
					{
						playLength = chunkDurationMillis;
						if (startTimecode + playLength > stopTimecode)
							playLength = stopTimecode - startTimecode;
						if (playLength <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++itemIndex);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode+playLength);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						streamerIndex.addIndexItem(indexItem);

						startTimecode += playLength;
					}
					while(startTimecode < stopTimecode);
				}

				// The session receives the file length and the duration converted to seconds under
				// the stream name.
				IHTTPStreamerSession httpStreamerSession = streamerIndex.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(streamerIndex.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(streamerIndex.getStreamName(), httpStreamerFileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are only logged, so any items added before the failure stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.getChars("", 761 / 235) + e.toString());
			}
		}
	}

	/**
	 * Built once; settings applied later are not copied into an existing chunker. Callers reach it
	 * inside the lock held by fillChunk.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);

			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);

			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(-61 - 26, "") + appInstance.getContextStr() + "" + mediaName + FileChunk.replace(113 + 91, ""));
			}

		}
		return chunker;
	}

	/**
	 * A null session is ignored; otherwise it is stamped with the current time.
	 */
	private final void touchSession(IHTTPStreamerSession httpStreamerSession)
	{
		if (httpStreamerSession != null)
			httpStreamerSession.touch(System.currentTimeMillis());
	}

	/** Fills chunk from MP4-family file */
	public void fillChunk(
			HTTPStreamerApplicationContextCupertinoStreamer appCtx,
			IHTTPStreamerCupertinoIndex streamerIndex,
			IHTTPStreamerCupertinoIndexItem streamerItem,
			LiveStreamPacketizerCupertinoChunk chunk,
			boolean audioOnly,
			ID3Frames id3FramesHeader,
			ID3Frames id3FramesFooter,
			ICupertinoEncryptor encryptor)
	{
		// Initialize read optimizer
		IRandomAccessReadOptimizer optimizer = null;
		// The optimizer is created for each call, outside the lock. Sample reads are handed to it
		// through addRequest, and flushReads runs after the sample loop, before decryption and
		// chunking use packet bytes.
		if (useRandomAccessOptimizer)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			optimizer.setBufferSize(optimizerBufferSize);
			optimizer.setContextStr(Base64.getChars("", 67 - 47) + stream.getContextStr());
		}

		// Stays null unless a track is PlayReady encrypted, which also skips collecting payload
		// ranges in both loops.
		List<HTTPCryptoHolder> cryptoPackets = null;
		if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
		{
			cryptoPackets = new ArrayList<HTTPCryptoHolder>();
		}

		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession httpStreamerSession = streamerIndex.getHttpStreamerSession();

				long playStart = streamerItem.getStartTimecode();
				long playStop = streamerItem.getStopTimecode();

				// The item must be the H.264 item type that indexFile creates; any other type
				// throws here and ends in the catch below.
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)streamerItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)streamerItem).getLastVideoSample();

				long sample = 0, timecode = 0, timestamp90 = 0, sampleDesc = 0;
				int position = 0;
				int tot = 0, type = 0;
				boolean sendPacket = true;
				boolean isMP3 = false;

				chunk.setStartTimecode(playStart);
				chunk.setDuration(playStop - playStart);

				// The video path is used when video is wanted and the item starts at a keyframe;
				// items from keyframe-less files carry -1 and go to the audio-only path.
				if (!audioOnly && startVideoSample >= 0)
				{
					// Repositioning happens only when the cursor is not already on the start
					// keyframe; consecutive items skip it because the previous item stopped on
					// this keyframe.
					if (cursor.getVideoSample() != startVideoSample)
					{
						long tc = cursor.videoSampleToTimecode(startVideoSample);
						long timeins = cursor.videoTimecodeToTimeMillis(tc);

						// Find the audio and data samples matching the video start time
						long audioTrackTimecode = cursor.audioTimeMillisToTimecode(timeins);
						long audioSample = cursor.audioTimecodeToSample(audioTrackTimecode);
						long dataTrackTimecode = cursor.dataTimeMillisToTimecode(timeins);
						long dataSample = cursor.dataTimecodeToSample(dataTrackTimecode);

						if (dataSample >= 0)
						{
							long tc1, timeins1;
							// Step the data sample forward (at most 10 times) until it reaches the start time; disable it if it runs out
							for(int i = 0; i < 10; i++)
							{
								tc1 = cursor.dataSampleToTimecode(dataSample);
								timeins1 = cursor.dataTimecodeToTimeMillis(tc1);
								if (timeins1 >= timeins)
									break;
								if (!cursor.getDataSampleValid(dataSample+1))
								{
									dataSample = -1;
									break;
								}
								dataSample++;
							}
						}

						touchSession(httpStreamerSession);

						// An audio sample that starts at or before the keyframe time is replaced
						// by the next one when it exists; for a keyframe at 10000 ms, audio at
						// 9990 ms moves one sample forward.
						tc = cursor.audioSampleToTimecode(audioSample);
						if (cursor.audioTimecodeToTimeMillis(tc) <= timeins && cursor.getAudioSampleValid(audioSample+1))
						{
							audioSample++;
							tc = cursor.audioSampleToTimecode(audioSample);
						}

						// End-of-track flags left by an earlier pass are cleared so the loop below
						// does not stop at once.
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

					cursor.getAudioSample();

					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

					byte[] avcc = null;
					byte[] aacConfig = null;
					AMFPacket packet = null;
					CupertinoPacketHolder packetHolder = null;

					// A config packet is emitted before the first sample of each track and again
					// whenever the sample description changes, because the last seen description
					// starts at -1.
					long lastAudioDesc = -1;
					long lastVideoDesc = -1;
					long audioFileScale = cursor.getAudioTimescale();

					do
					{
						type = cursor.getCurrentType();
						timecode = cursor.getTimeMillis();
						timestamp90 = cursor.getTimeScaled(90000);
						sample = cursor.getSample();
						sampleDesc = cursor.getSampleDesc();
						packet = null;

						touchSession(httpStreamerSession);

						// Position counts the header bytes before the payload: 1 for the flag
						// byte, 5 for video (packet type plus a 24-bit composition offset), 2 for
						// AAC (packet type) and 1 for MP3.
						position = 1;
						tot = 0;

						sendPacket = true;

						switch (type)
						{
						case 9: // video
							if (lastVideoDesc != sampleDesc)
							{
								avcc = getVideoCodecConfig(sampleDesc);
								if (avcc != null)
								{
									packet = new AMFPacket(9, 0, avcc.length + 5);
									packet.setAbsTimecode(timecode);
									packetHolder = new CupertinoPacketHolder(packet, timestamp90);
									packets.add(packetHolder);

									byte[] buf = packet.getData();
									// 0x17 marks an H.264 keyframe in the FLV video tag header;
									// the avcC record is copied after the 5 header bytes.
									buf[0] = (byte)0x17;	// AVC key frame + H.264 video
									System.arraycopy(avcc, 0, buf, 5, avcc.length);

									// Decode the first video config once
									if (videoConfigPending)
									{
										try {
											// The decoded result is discarded and any exception
											// ignored; the flag is cleared either way, so only the
											// first config is decoded.
											H264Utils.decodeAVCC(packet.getData(), 5);
										}
										catch(Exception e) {}
										videoConfigPending = false;
									}

								}
								lastVideoDesc = sampleDesc;
							}
							position += 4;
							tot = cursor.getCTTSMillis();
							break;
						case 8: // audio
							if (lastAudioDesc != sampleDesc)
							{
								aacConfig = getAudioCodecConfig(sampleDesc);
								if (aacConfig != null)
								{
									packet = new AMFPacket(8, 0, aacConfig.length + 2);
									packet.setAbsTimecode(timecode);
									packetHolder = new CupertinoPacketHolder(packet, timestamp90);
									packets.add(packetHolder);

									byte[] buf = packet.getData();
									// 0xAF is the FLV flag byte used for AAC; the config follows
									// at offset 2.
									buf[0] = (byte)0xAF;
									System.arraycopy(aacConfig, 0, buf, 2, aacConfig.length);

									// Read sample rate and frame size from the first AAC config
									if (aacConfigPending)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 0);
										if (aacFrame != null)
										{
											aacSampleRate = aacFrame.getSampleRate();
											aacSamplesPerFrame = aacFrame.getSampleCount();
										}
										aacConfigPending = false;
									}
								}
								lastAudioDesc = sampleDesc;
							}

							// Track time in AAC samples when the track timescale differs from the sample rate
							if (aacSampleRate > 0 && audioFileScale != aacSampleRate)
							{
								if (lastAudioRate != -1 && lastAudioRate == aacSampleRate)
								{
									long expected = audioTimeAccumulator + aacSamplesPerFrame;
									long newExpected = Math.round((1000.0*(double)expected)/(double)lastAudioRate);
									int diff = (int)Math.abs(newExpected - timecode);
									if (debugAudioTiming)
										System.out.println(Base64.getChars("", 61 * 25) + diff + FileChunk.replace(638 / 203, "") + newExpected + "" + timecode + "" + lastAudioRate);
									if (diff <= 1)
									{
										timestamp90 = Math.round(((double)(90000L*expected)/(double)lastAudioRate));
										audioTimeAccumulator = expected;
									}
									else
									{
										audioTimeAccumulator = Math.round(timecode*lastAudioRate/1000.0);
										if (debugAudioTiming)
											System.out.println(FileChunk.replace(409 / 62, "") + audioTimeAccumulator);
									}
								}
								else
								{
									lastAudioRate = aacSampleRate;

									audioTimeAccumulator = Math.round(timecode*lastAudioRate/1000.0);
								}
							}

							// AAC payloads get one more header byte for the packet type.
							if (audioCodec == 10)
								position += 1;
							break;
						default:
							break;
						}

						// Samples with no size produce no packet, but the cursor still advances.
						long filePosition = cursor.getFileLoc();
						int sz = (int)cursor.getSize();

						if (sz > 0)
						{
							sendPacket = false;
							// Data track samples (types 18 and 15) are read whole and converted to
							// AMF when the handler returns a result; a short read drops the
							// sample.
							if (type == 18 || type == 15)
							{
								byte[] data = new byte[sz];
								int read = 0;
								synchronized (videoFileStream)
								{
									videoFileStream.seek(filePosition);
									read = videoFileStream.read(data, 0, sz);
								}

								if (sz == read)
								{
									QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
									byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrack, data, 0, data.length);
									if (amfData != null)
										data = amfData;
									packet = new AMFPacket(type, 0, data.length);
									packet.setAbsTimecode(timecode);
									packet.setDataBuffer(data);

									sendPacket = true;
								}
							}
							else
							{
								// For audio and video, byte 1 is set to 1 when there is a packet
								// type byte, and video stores the composition offset big-endian in
								// bytes 2 to 4; an offset of 80 ms is written as 00 00 50.
								packet = new AMFPacket(type, 0, sz + position);
								packet.setAbsTimecode(timecode);
								byte[] data = packet.getData();
								data[0] = getFirstByte(cursor);
								if (position > 1)
									data[1] = 1;
								if (position > 2)
								{
									data[2] = (byte)((tot >> 16) & 0xff);
									data[3] = (byte)((tot >>  8) & 0xff);
									data[4] = (byte)(tot & 0xff);
								}

								if (optimizer != null)
								{
									// Read optimizer
									optimizer.addRequest(filePosition, sz, data, position);
									sendPacket = true;
								}
								else
								{
									// The seek and read are done under the stream's monitor as one
									// step; a short read drops the packet.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePosition);

										int read = videoFileStream.read(data, position, sz);
										sendPacket = (sz == read);
									}
								}
							}

							if (sendPacket)
							{
								// Find MP3 and mark them for timecode adjustment later
								if (type == 8 && audioCodec == 2)
									isMP3 = true;

								packetHolder = new CupertinoPacketHolder(packet, timestamp90);
								packetHolder.setSample(sample);
								packets.add(packetHolder);

								// Save packet data for decryption if cryptoPackets is initialized
								if (cryptoPackets != null && (type == 8 || type == 9))
								{
									byte[] data = packet.getData();
									cryptoPackets.add(new HTTPCryptoHolder(sample, type, data, position, data.length-position));
								}
							}
						}

						// Advance to next sample
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						// The stop rule depends on the item: -2 stops once the time passes
						// playStop, so a sample exactly at playStop is kept; 0 or more stops on
						// the next item's start keyframe, which is left out; -1 reads to the end
						// of the file.
						if (lastVideoSample == -2)
						{
							// Stop once past the item's stop time
							if (cursor.getTimeMillis() > playStop)
								break;
						}
						else if (lastVideoSample >= 0)
						{
							// Stop at the keyframe that starts the next item
							long videoSample = cursor.getVideoSample();
							type = cursor.getCurrentType();
							if (type == 9 && videoSample >= lastVideoSample)
								break;
						}
					}
					while(true);

					// Finish read optimizer
					if (optimizer != null)
						optimizer.flushReads();

					// Decryption runs after flushReads so that payloads read through the optimizer
					// are present.
					if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
					{
						decryptPlayReady(cryptoPackets);
					}

					// MP3 timestamps are rewritten only after all packets are collected, before
					// the chunker sees them.
					if (isMP3)
						updateMp3Timecodes(packets, audioFileScale);

					chunker.fillChunk(appCtx, streamerIndex, streamerItem, audioOnly, chunk, packets, videoCodec, audioCodec, id3FramesHeader, id3FramesFooter, encryptor);
				}
				else
				{
					// Audio-only path, used for audio-only requests and for items without a start
					// keyframe; video samples are skipped and the stream mode follows the same
					// rule as in indexFile.
					int mode = audioCodec==2?2:3;
					if (packetizeAllStreamsAsTS)
						mode = 1;
					chunk.setStreamMode(mode);

					// A cursor left at the end is rewound to the start on every track so the file
					// can be read again.
					if (cursor.isAtEnd())
					{
						cursor.setDataSample(0);
						cursor.setAudioSample(0);
						cursor.setVideoSample(0);
					}
					long timeAtCurrentPosition = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long timestamp90AtCurrentPosition = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);

					// Seek the audio when the cursor is not near the chunk start
					if (timeAtCurrentPosition < playStart || timeAtCurrentPosition >= (playStart+(chunkDurationMillis/2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(playStart);
						sample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(sample);
					}

					touchSession(httpStreamerSession);

					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

					byte[] aacConfig = null;

					AMFPacket packet = null;
					CupertinoPacketHolder packetHolder = null;
					long lastAudioDesc = -1;

					do
					{
						type = cursor.getCurrentType();
						timecode = cursor.getTimeMillis();
						timestamp90 = cursor.getTimeScaled(90000);
						sample = cursor.getSample();
						sampleDesc = cursor.getSampleDesc();
						packet = null;

						touchSession(httpStreamerSession);

						position = 1;
						tot = 0;

						sendPacket = true;

						switch (type)
						{
						case 8: // audio
							if (lastAudioDesc != sampleDesc)
							{
								aacConfig = getAudioCodecConfig(sampleDesc);
								if (aacConfig != null)
								{
									packet = new AMFPacket(8, 0, aacConfig.length + 2);
									packet.setAbsTimecode(timecode);
									packetHolder = new CupertinoPacketHolder(packet, timestamp90);
									packets.add(packetHolder);

									byte[] buf = packet.getData();
									buf[0] = (byte)0xAF;
									System.arraycopy(aacConfig, 0, buf, 2, aacConfig.length);

									// Log the first AAC config
									if (aacConfigPending)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 0);
										if (aacFrame != null)
										{
											if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", -48 - -26) + stream.getContextStr() + Base64.getChars("", 74 + 100) + aacFrame.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(25 * 29, "") + stream.getContextStr() + Base64.getChars("", 36 - 35) + aacFrame.toString());
										}
										aacConfigPending = false;
									}
								}
								lastAudioDesc = sampleDesc;
							}

							if (audioCodec == 10)
								position += 1;

							break;
						// Data samples are kept except the one recorded as onMetadataSample; all
						// other types, including video, are dropped.
						case 18:
						case 15:
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								sendPacket = false;
							break;
						default:
							sendPacket = false;
							break;
						}

						if (sendPacket)
						{
							long filePosition = cursor.getFileLoc();
							int sz = (int)cursor.getSize();

							if (sz > 0)
							{
								sendPacket = false;
								if (type == 18 || type == 15)
								{
									byte[] data = new byte[sz];
									int read = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePosition);
										read = videoFileStream.read(data, 0, sz);
									}

									if (sz == read)
									{
										QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
										byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrack, data, 0, data.length);
										if (amfData != null)
											data = amfData;
										packet = new AMFPacket(type, 0, data.length);
										packet.setAbsTimecode(timecode);
										packet.setDataBuffer(data);

										sendPacket = true;
									}
								}
								else
								{
									packet = new AMFPacket(type, 0, sz + position);
									packet.setAbsTimecode(timecode);
									byte[] data = packet.getData();
									data[0] = getFirstByte(cursor);
									if (position > 1)
										data[1] = 1;
									if (position > 2)
									{
										data[2] = (byte)((tot >> 16) & 0xff);
										data[3] = (byte)((tot >>  8) & 0xff);
										data[4] = (byte)(tot & 0xff);
									}

									if (optimizer != null)
									{
										// Read optimizer
										optimizer.addRequest(filePosition, sz, data, position);
										sendPacket = true;
									}
									else
									{
										synchronized (videoFileStream)
										{
											videoFileStream.seek(filePosition);

											int read = videoFileStream.read(data, position, sz);
											sendPacket = (sz == read);
										}
									}
								}

								// Fill packets for chunker
								if (sendPacket)
								{
									packetHolder = new CupertinoPacketHolder(packet, timestamp90);
									packetHolder.setSample(sample);
									packets.add(packetHolder);

									// Save packet data for decryption if cryptoPackets is initialized
									if (cryptoPackets != null && (type == 8 || type == 9))
									{
										byte[] data = packet.getData();
										cryptoPackets.add(new HTTPCryptoHolder(sample, type, data, position, data.length-position));
									}
								}
							}
						}

						// Advance to next sample
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						// This path stops at the first sample at or after playStop, so a sample
						// exactly on the boundary goes to the next item.
						if (cursor.getTimeMillis() >= playStop)
							break;

					}
					while(true);

					// Finish read optimizer
					if (optimizer != null)
						optimizer.flushReads();

					// Only the audio encryption flag matters here because video samples are never
					// read on this path.
					if (isPlayReadyEncryptedAudio)
					{
						decryptPlayReady(cryptoPackets);
					}

					// Passing -1 as the video codec tells the chunker there is no video in this
					// chunk.
					chunker.fillChunk(appCtx, streamerIndex, streamerItem, audioOnly, chunk, packets, -1, audioCodec, id3FramesHeader, id3FramesFooter, encryptor);
				}
			}
			catch (Exception e)
			{
				// The error is logged with its stack trace; the chunk keeps its start and duration
				// but may have no packets.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.replace(620 / 154, "") + e.toString());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Rewrites the 90 kHz timestamps of MP3 packets using frame sample counts when the track
	 * timescale differs from the MP3 sample rate, using the same smoothing as the AAC path in
	 * fillChunk. The header values are decoded once from bytes 1 to 4 of an MP3 packet and cached
	 * in fields; if the sync fails, the rate stays -1 and the next MP3 packet is tried.
	 */
	private final void updateMp3Timecodes(List<CupertinoPacketHolder> packets, long audioFileScale)
	{
		byte[] data = null;
		AMFPacket packet = null;
		long timecode = 0, calcTime = 0;

		for(CupertinoPacketHolder packetHolder: packets)
		{
			packet = packetHolder.getPacket();
			if (packet.getType() == 8)
			{
				int audioCodecId = FLVUtils.getAudioCodec(packet);
				// At least 5 bytes are needed: the flag byte plus the 4 header bytes copied below.
				if (audioCodecId == 2 && packet.getSize() >= 5)
				{
					// Cache audio sync byte values
					if (mp3SampleRate < 0)
					{
						if (mp3SyncBytes == null)
						{
							mp3SyncBytes = new byte[4];
							mp3HeaderData = new MP3HeaderData();
						}

						data = packet.getData();
						System.arraycopy(data, 1, mp3SyncBytes, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0, mp3SyncBytes, mp3HeaderData);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
							mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
							mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
						}
					}

					timecode = packetHolder.getTimecode();
					long timestamp90 = packetHolder.getTimecode90();

					// Adjust MP3 time/sample frequency
					if (mp3SampleRate > 0 && audioFileScale != mp3SampleRate)
					{
						if (lastMp3Rate != -1 && lastMp3Rate == mp3SampleRate)
						{
							calcTime = mp3TimeAccumulator + mp3SamplesPerFrame;
							long newExpected = Math.round((1000.0*(double)calcTime)/(double)lastMp3Rate);
							int diff = (int)Math.abs(newExpected - timecode);
							if (debugMp3Timing)
								System.out.println(FileChunk.replace(42 - 40, "") + diff + FileChunk.replace(46 + 113, "") + newExpected + "" + timecode + "" + lastMp3Rate + "" + audioFileScale);
							if (diff <= 1)
							{
								timestamp90 = Math.round(((double)(90000L*calcTime)/(double)lastMp3Rate));
								mp3TimeAccumulator = calcTime;
							}
							else
							{
								mp3TimeAccumulator = Math.round(timecode*lastMp3Rate/1000.0);
								if (debugMp3Timing)
									System.out.println(FileChunk.replace(-37 - -47, "") + mp3TimeAccumulator);
							}
						}
						else
						{
							lastMp3Rate = mp3SampleRate;

							mp3TimeAccumulator = Math.round(timecode*lastMp3Rate/1000.0);
						}
					}

					// Packets that were not adjusted get back their own timestamp unchanged.
					packetHolder.setTimecode90(timestamp90);
				}
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * This only affects a chunker that has not been built yet, because getChunker copies the value
	 * once.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
