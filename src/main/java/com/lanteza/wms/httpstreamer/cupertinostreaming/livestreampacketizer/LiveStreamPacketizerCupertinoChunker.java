package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/*
 * Turns the packets that a VOD media reader read for one chunk into the chunk's TS or packed audio blocks.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Values of 0 or below become 1, so every audio frame flushes a group and the flush check
		// always fires.
		this.audioGroupCount = Math.max(1, audioGroupCount);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] data)
	{
		// A null or empty result adds no block, so getBlockCount only counts blocks that hold
		// data.
		if (data != null && data.length > 0)
			chunk.addBlock(data, 0, data.length);
	}

	// the index's audio info, completed by the AAC config found in the packets
	private static MediaCodecInfoAudio getAudioInfo(IHTTPStreamerCupertinoIndex index, List<CupertinoPacketHolder> packets)
	{
		// Codec config already in the index wins. Otherwise the first AAC config packet in the
		// chunk supplies it. The result stays null if neither is found.
		MediaCodecInfoAudio audioInfo = index.getCodecInfoAudio();
		if (audioInfo != null && audioInfo.getCodecConfig() != null)
			return audioInfo;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			// The first two bytes are the FLV audio tag header and packet type. A size above 3
			// leaves at least 2 config bytes, so a size of 4 gives a 2-byte config.
			if (packet != null && FLVUtils.isAudioCodecConfig(packet) && packet.getSize() > 3)
			{
				byte[] config = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, config, 0, config.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
				MediaCodecInfoAudio info = new MediaCodecInfoAudio();
				// 10 is the FLV sound format number for AAC.
				info.setCodecId(10);
				info.setAudioObjectType(aacFrame.getProfileObjectType());
				info.setAudioChannels(aacFrame.getChannels());
				info.setAudioSampleFrequency(aacFrame.getSampleRate());
				info.setCodecConfig(config);
				return info;
			}
		}
		return audioInfo;
	}

	private byte[] audioToChunk(int streamMode, List<CupertinoPacketHolder> group)
	{
		// Returns null for an empty group. Otherwise the group is cleared so the caller can keep
		// filling it.
		if (group.isEmpty())
			return null;
		byte[] data;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			data = tsPacketizer.audioPacketsToTS(group);
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			data = tsPacketizer.audioPacketsToMP3(group);
		else
			data = tsPacketizer.audioPacketsToAAC(group);
		group.clear();
		return data;
	}

	private byte[] dataToChunk(int streamMode, ID3Frames id3Frames, long timecode90)
	{
		// Yields nothing when data events are off or there are no frames. Non-TS modes get the AAC
		// form.
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			return tsPacketizer.dataPacketsToTS(id3Frames, timecode90);
		return tsPacketizer.dataPacketsToAAC(id3Frames);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, boolean audioOnly,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		int streamMode;
		// TS is used when there is video that is not dropped for audio-only, or when TS is forced.
		// Otherwise packed audio is used: MP3 for FLV codec 2, AAC for anything else.
		if ((videoCodec != -1 && !audioOnly) || packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		else
			streamMode = audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
		chunk.setStreamMode(streamMode);

		// Only sample encryptors go to the TS packetizer. Chunk encryptors such as AES-128 or
		// chunk PlayReady are not used in this method.
		boolean encSet = encryptor != null && encryptor.isSampleEncryptor();
		tsPacketizer.setEncryptor(encSet ? encryptor : null);

		// This is the fallback when the chunk holds only data packets. Otherwise the first audio
		// or video packet sets the start, so leading data packets never do.
		long startTimecode90 = chunk.getStartTimecode() * 90L;
		for (CupertinoPacketHolder holder : packets)
		{
			if (holder.getPacket() != null && holder.getPacket().getType() != 18 && holder.getPacket().getType() != 15)
			{
				startTimecode90 = holder.getTimecode90();
				break;
			}
		}

		MediaCodecInfoAudio audioInfo = audioCodec == 10 ? getAudioInfo(index, packets) : index.getCodecInfoAudio();
		MediaCodecInfoVideo videoInfo = index.getCodecInfoVideo();
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			// Resetting must happen before the header is written so the header starts from the
			// reset counters.
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			// -1 for audio-only keeps the video stream out of the header.
			addBlock(chunk, tsPacketizer.getTSHeader(audioOnly ? -1 : videoCodec, videoInfo, audioCodec, audioInfo, encSet));
		}
		else
			addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, audioInfo, encSet));

		addBlock(chunk, dataToChunk(streamMode, id3FramesHeader, startTimecode90));

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioGroupFrames = 0;
		boolean haveKeyFrame = false;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			switch (packet.getType())
			{
				case 8:
					audioGroup.add(holder);
					// Config packets still travel in the group but count toward neither the group
					// size nor the chunk counters.
					if (!FLVUtils.isAudioCodecConfig(packet))
					{
						audioGroupFrames++;
						chunk.incAudioCount();
						chunk.incDataSize(holder.getDataLen());
					}
					if (audioGroupFrames >= audioGroupCount)
					{
						addBlock(chunk, audioToChunk(streamMode, audioGroup));
						audioGroupFrames = 0;
					}
					break;
				case 9:
					// Video is dropped in packed audio mode and when the output is audio-only.
					if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS || audioOnly)
						break;
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						// Config is taken in for the frames that follow and produces no block.
						tsPacketizer.videoCodecConfigIngest(packet);
						break;
					}
					boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
					// Tells the data listener whether a key frame came before each data packet.
					haveKeyFrame |= isKey;
					byte[] data = tsPacketizer.videoPacketToTS(holder);
					// A frame that yields no TS bytes is not counted.
					if (data != null)
					{
						addBlock(chunk, data);
						chunk.incVideoCount();
						if (isKey)
							chunk.incVideoKeyCount();
						chunk.incDataSize(holder.getDataLen());
					}
					break;
				case 15:
				case 18:
					if (!enableDataEvents || appCtx == null)
						break;
					ID3Frames id3Frames = new ID3Frames();
					// The listener fills id3Frames. If it adds nothing, no block is written.
					appCtx.notifyVODListenerOnFillChunkDataPacket(index, item, chunk, haveKeyFrame, packet, id3Frames);
					addBlock(chunk, dataToChunk(streamMode, id3Frames, holder.getTimecode90()));
					break;
			}
		}
		// Flushes the last group, which may hold fewer frames than audioGroupCount.
		addBlock(chunk, audioToChunk(streamMode, audioGroup));
		// The footer is stamped at the chunk end. A start of 180000 with a duration of 2000 gives
		// 360000.
		addBlock(chunk, dataToChunk(streamMode, id3FramesFooter, startTimecode90 + chunk.getDuration() * 90L));

		// Detaching the encryptor keeps a later call without one from reusing it.
		tsPacketizer.setEncryptor(null);
	}
}
