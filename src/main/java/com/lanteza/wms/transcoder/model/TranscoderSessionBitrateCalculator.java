/*
 * Estimates a stream's audio and video bitrates, preferring the audiodatarate and videodatarate
 * values from onMetaData and otherwise measuring packet bytes against the spacing of their
 * timecodes. init reads the tunables from the transcoder properties and hands the duration limits
 * to the per-type accumulators. handlePacket is then fed each packet. It clears calculating once
 * both metadata rates are known or once bitrateCalculatorDuration wall-clock milliseconds have
 * passed since the first packet.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator {
	protected boolean calculating = true;

	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	/**
	 * Accumulates byte count and duration for one media type. Each packet's size is counted
	 * against the gap to the following packet, so the most recent packet is not yet included.
	 */
	class CalculatorValues {
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;

		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamKey = "";

		public void handlePacket(IMediaStream stream, AMFPacket packet) {
			long currentTimecode = packet.getAbsTimecode();
			int packetSize = packet.getSize();

			if (firstTimecode < 0)
				firstTimecode = currentTimecode;
			else {
				long packetDuration = currentTimecode - lastTimecode;

				// A backward gap or one above maxDuration is replaced by defaultDuration, so with
				// the defaults a 5000 ms jump counts as 30 ms and a stall or timecode reset barely
				// moves the average.
				if (packetDuration < 0)
					packetDuration = defaultDuration;
				else if (packetDuration > maxDuration) {
					packetDuration = defaultDuration;
				}
				totalDuration += packetDuration;
				totalBytes += lastSize;
			}

			lastTimecode = currentTimecode;
			lastSize = packetSize;
		}

		public long getBitrate() {
			if (totalDuration > 0) {
				// Bytes times 8 give bits, and multiplying by 1000 over milliseconds gives bits
				// per second; 12500 bytes over 1000 ms gives 100000. The result is 0 until some
				// duration is recorded.
				return (totalBytes * 8 * 1000) / totalDuration;
			}
			return 0;
		}
	}

	/**
	 * Each default is replaced only when its property is present, then the limits are copied into
	 * the audio and video accumulators.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
		WMSProperties props = liveStreamTranscoder.getProperties();

		bitrateCalculatorDuration = props.getPropertyInt(Base64.getChars("", 1147 / 248), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(FileChunk.replace(639 / 202, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(FileChunk.replace(-8 - -36, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.replace(-65 - 15, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(FileChunk.replace(33 * 21, ""), bitrateCalculatorMaxVideoDuration);

		String streamKey = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamKey = streamKey + Base64.getChars("", 27 * 3);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamKey = streamKey + FileChunk.replace(52 - 40, "");
	}

	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet) {
		OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packet);
		if (metaData != null) {
			if (metaData.audiodatarate > 0) {
				haveAudioDataRate = true;
				// The metadata rate is scaled by 1024 before being stored and returned by the
				// getters.
				audioDataRate = (int) (metaData.audiodatarate * 1024);
			}
			if (metaData.videodatarate > 0) {
				haveVideoDataRate = true;
				videoDataRate = (int) (metaData.videodatarate * 1024);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		long currentTimecode = System.currentTimeMillis();

		if (startTimecode < 0)
			startTimecode = currentTimecode;

		switch (packet.getType()) {
		case 8:
			// Codec configuration packets are skipped, so they add neither bytes nor gaps.
			if (!FLVUtils.isAudioCodecConfig(packet))
				audioValues.handlePacket(stream, packet);
			break;
		case 9:
			if (!FLVUtils.isVideoCodecConfig(packet))
				videoValues.handlePacket(stream, packet);
			break;
		case 18:
			inspectOnMetaData(stream, packet);
			break;
		default:
			break;
		}

		// Only both metadata rates together end calculation early; otherwise it ends when the
		// wall-clock window since the first packet exceeds bitrateCalculatorDuration.
		if ((haveAudioDataRate && haveVideoDataRate) || (currentTimecode - startTimecode) > bitrateCalculatorDuration) {
			calculating = false;
		}
	}

	public boolean isCalculating() {
		return calculating;
	}

	public void setCalculating(boolean calculating) {
		this.calculating = calculating;
	}

	/**
	 * A metadata rate, once seen, is always returned instead of the measured value.
	 */
	public long getVideoBitrate() {
		if (haveVideoDataRate)
			return videoDataRate;
		return videoValues.getBitrate();
	}

	public long getAudioBitrate() {
		if (haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}

}
