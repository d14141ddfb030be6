/*
 * Indexes an MP3 file for segmented HTTP streaming and fills its segments, building on the
 * inherited MP3 reader. indexFile loads tuning properties once and records codec details, bitrate,
 * duration and optional cover art in the index. It also splits the play range into fixed-length
 * items. fillChunk later moves the reader to an item's start when needed, wraps each MP3 frame up
 * to the item's stop time in an AMF packet, and passes the list to a lazily built chunker. Both
 * methods hold the inherited lock because they share the reader's current sample and bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int indexDelay = 500;
	/**
	 * Item length in milliseconds. The last item of a range can be shorter, and fillChunk uses
	 * half of this value as its tolerance before seeking.
	 */
	private int chunkDuration = 10000;
	/**
	 * Not used here directly; it is copied into the chunker when the chunker is created.
	 */
	private int audioGroupCount = 3;

	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first call so that properties are read once per reader, even when the
	 * index has no application context and the defaults stay.
	 */
	private boolean propertiesPending = true;
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Each setting is looked up under four keys, alternating between application and instance
	 * properties. Each lookup passes the current value as its default, so the last key that is
	 * present wins and absent keys leave the value unchanged.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerContext = index.getApplicationContext();
			if (httpStreamerContext != null)
			{
				// Only this context type carries the data-event and counter-reset flags; with any
				// other type the field defaults stay.
				if (httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).isOnChunkStartResetCounter();
				}

				WMSProperties appProps = httpStreamerContext.getProperties();
				WMSProperties appInstanceProps = httpStreamerContext.getAppInstance().getHTTPStreamerProperties();

				indexDelay = appProps.getPropertyInt(FileChunk.replace(423 / 130, ""), indexDelay);
				indexDelay = appInstanceProps.getPropertyInt(Base64.getChars("", 4 + 38), indexDelay);
				indexDelay = appProps.getPropertyInt(FileChunk.replace(34 + 93, ""), indexDelay);
				indexDelay = appInstanceProps.getPropertyInt(FileChunk.replace(122 / 36, ""), indexDelay);

				chunkDuration = appProps.getPropertyInt(Base64.getChars("", -42 - -36), chunkDuration);
				chunkDuration = appInstanceProps.getPropertyInt(Base64.getChars("", 53 * 49), chunkDuration);
				chunkDuration = appProps.getPropertyInt(Base64.getChars("", 56 + 107), chunkDuration);
				chunkDuration = appInstanceProps.getPropertyInt(Base64.getChars("", 62 + 90), chunkDuration);

				audioGroupCount = appProps.getPropertyInt(Base64.getChars("", 43 * 51), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(Base64.getChars("", -25 - 48), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.getChars("", 33 + 62), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(FileChunk.replace(50 - 5, ""), audioGroupCount);

				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(FileChunk.replace(104 + 92, ""), packetizeAllStreamsAsTS);
			}

			propertiesPending = false;
		}
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);

		synchronized (lock)
		{
			try
			{
				// The same mode is set on every chunk in fillChunk, so the index and its segments
				// agree.
				index.setStreamMode(packetizeAllStreamsAsTS ? 1 : 2);
				index.setAudioCodec(2);

				/// get ID3v2 file coverart
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture frame = null;

					if (attachedPictures.size() == 1 && frame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> attachedPicturesItr = attachedPictures.values().iterator();
						if (attachedPicturesItr.hasNext())
						{
							frame = attachedPicturesItr.next();
						}
					}

					if (frame == null)
					{
						frame = attachedPictures.get(new Integer(16));
					}

					if (frame == null)
					{
						frame = attachedPictures.get(new Integer(3));
					}

					if (frame == null)
					{
						// assume first picture
						Iterator<ID3V2FrameAttachedPicture> attachedPicturesItr = attachedPictures.values().iterator();
						if (attachedPicturesItr.hasNext())
						{
							frame = attachedPicturesItr.next();
						}
					}

					if (frame != null)
					{
						ID3Frames id3frames = index.getID3FramesHeader();
						if (id3frames != null)
						{
							int sizeBytes = frame.getSize();
							// Pictures of 262144 bytes or more are not embedded; a warning with
							// the stream context and size is logged instead.
							if (sizeBytes < 262144)
							{
								id3frames.putFrame(frame);
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.replace(122 - 13, "") + stream.getContextStr() + Base64.getChars("", 44 - 21) + sizeBytes);
							}
						}
					}
				}

				double durationFS = (double) duration / 1000.0;

				// Bitrate is bits per second over the whole file, e.g. 1,000,000 bytes over 62.5 s
				// gives 8,000,000 / 62.5 = 128000. It is skipped when the duration or the size is
				// unknown or zero.
				if (durationFS > 0 && streamSize > 0)
				{
					index.setAudioBitrate((int) Math.round((streamSize * 8) / durationFS));
				}

				index.setDuration(durationFS);

				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// The object type comes from the MPEG layer, and a warning is logged when it is
				// not 34; either branch logs the codec string and details.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("", 7 * 33) + stream.getContextStr() + Base64.getChars("", 758 / 110) + codecInfoAudio.toCodecsStr() + Base64.getChars("", 184 / 54) + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(41 * 55, "") + stream.getContextStr() + Base64.getChars("", 503 / 86) + codecInfoAudio.toCodecsStr() + FileChunk.replace(96 + 97, "") + codecInfoAudio.toString());
				}

				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();

				long startTimecode = 0;

				if (playStart > 0)
					startTimecode = playStart;

				// With a play duration, the stop is clamped to the file duration. For example,
				// duration 25000, start 5000 and play duration 12000 give a stop of min(25000,
				// 17000) = 17000.
				long stopTimecode = duration;
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart + playDuration);

				int itemIndex = 0;

				// Cuts the range into items of chunkDuration, trimming the last one. With
				// chunkDuration 10000 and 0..25000 the items are [0,10000], [10000,20000] and
				// [20000,25000], numbered from 1. The break stops an empty range, where the stop
				// is not after the start, from adding any item.
				do
				{
					long chunkDurationMS = chunkDuration;
					if (startTimecode + chunkDurationMS > stopTimecode)
					{
						chunkDurationMS = stopTimecode - startTimecode;
					}

					if (chunkDurationMS <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();

					indexItem.setIndex(++itemIndex);
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode + chunkDurationMS);
					// Video sample bounds of -1 mark these audio-only items as having no video
					// samples.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);

					index.addIndexItem(indexItem);

					startTimecode += chunkDurationMS;
				}
				while (startTimecode < stopTimecode);

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration / 1000d);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.replace(47 * 17, "") + e.toString());
			}
		}
	}

	/**
	 * The chunker takes its flags once, at creation; calling setOnChunkStartResetCounter
	 * afterwards changes only this reader's field.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();

			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		return chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkInfo, boolean audioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();

				chunkInfo.setStartTimecode(startTimecode);
				chunkInfo.setDuration(stopTimecode - startTimecode);
				chunkInfo.setStreamMode(packetizeAllStreamsAsTS ? 1 : 2);

				long currentTimecode = sample2TC(currentSample);
				long currentTimecode90 = sample290(currentSample);

				// Reading on without a seek is allowed when the reader sits at or after the item
				// start and less than half a chunk past it. With chunkDuration 10000 and start
				// 20000 that window is 20000 to 24999.
				if (currentTimecode < startTimecode || currentTimecode >= startTimecode + chunkDuration / 2) /// seek if the current position is not near the start of this chunk
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentTimecode = sample2TC(currentSample);
						currentTimecode90 = sample290(currentSample);
					}
				}

				List<CupertinoPacketHolder> allAudioPackets = new ArrayList<CupertinoPacketHolder>();

				// Stops at end of stream, at the first frame with a non-positive size (logged once
				// per reader through bitrateErrorSent), or when the next frame would start at or
				// after the stop timecode.
				while ((h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 15 - -22) + bitstream.framesize + Base64.getChars("", 196 / 42));
							bitrateErrorSent = true;
						}
						break;
					}

					// The packet buffer is the payload plus 5 bytes; it is filled with one
					// packetHeader byte, then the sync header, then the frame payload.
					int frameSize = bitstream.framesize + 5;
					if (frameSize > 0)
					{
						AMFPacket packet = null;

						if (layerLogPending)
						{
							int aot = MP3Utils.layerToObjectType(h.layer());
							String aotText = Base64.getChars("", 643 / 191) + aot;

							layerLogPending = false;
						}

						packet = new AMFPacket(8, 0, frameSize);
						packet.setAbsTimecode(currentTimecode);
						// Each packet keeps its millisecond timecode and the sample290 value, both
						// computed from the frame's first sample.
						allAudioPackets.add(new CupertinoPacketHolder(packet, currentTimecode90));

						// copy header
						byte[] frameBytes = packet.getData();

						h.getSyncHeader(syncHeader);

						int pos = 0;
						frameBytes[pos] = packetHeader[0];
						pos++;

						// copy sync header
						System.arraycopy(syncHeader, 0, frameBytes, pos, syncHeader.length);
						pos += syncHeader.length;

						// copy bitstream packet
						System.arraycopy(bitstream.frame_bytes, 0, frameBytes, pos, bitstream.framesize);
						pos += bitstream.framesize;
					}

					bitstream.closeFrame();

					// Timecodes are derived from the running sample count rather than accumulated,
					// so the sample count is the only position state the loop advances.
					currentSample += samplesPerFrame;

					currentTimecode = sample2TC(currentSample);
					currentTimecode90 = sample290(currentSample);

					if (currentTimecode >= stopTimecode)
					{
						break;
					}
				}

				// The chunker receives only the audio packets gathered above; the -1 and 2
				// arguments are passed unchanged on every call.
				chunker.fillChunk(httpCupertinoStreamerApplicationContext, index, indexItem, audioOnly, chunkInfo, allAudioPackets, -1, 2, id3FramesHeader, id3FramesFooter, encryptor);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.getChars("", 672 / 221) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
