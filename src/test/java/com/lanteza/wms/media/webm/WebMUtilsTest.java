package com.lanteza.wms.media.webm;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	// as the transcoder sends a VP8 track entry (after a 5 byte video header) and the live receiver reads it back
	@Test
	public void videoTrackRoundTrip()
	{
		MediaCodecInfoVideo in = new MediaCodecInfoVideo();
		in.setDisplayWidth(640);
		in.setDisplayHeight(360);
		in.setFrameRate(25.0);
		// Track number 1, with 5 bytes left free in front for the video header.
		byte[] data = WebMUtils.videoCodecConfigToWebMTrack(in, 1, 5);
		// 0xAE is the EBML ID of a TrackEntry.
		assertEquals((byte)0xae, data[5]);

		// The video size is read back from the display size written.
		MediaCodecInfoVideo out = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length - 5);
		assertEquals(8, out.getCodecId());
		assertEquals(640, out.getVideoWidth());
		assertEquals(360, out.getVideoHeight());
		assertEquals(640, out.getDisplayWidth());
		assertEquals(360, out.getDisplayHeight());
		assertEquals(25.0, out.getFrameRate(), 0.0001);

		AMFPacket packet = new AMFPacket();
		packet.setDataBuffer(data);
		// The packet form reads the same buffer, 5-byte header included.
		assertEquals(360, WebMUtils.webmTrackToVideoCodecConfig(packet).getDisplayHeight());
	}

	// a codec private of 200 bytes needs a two byte element size
	@Test
	public void audioTrackRoundTrip()
	{
		MediaCodecInfoAudio in = new MediaCodecInfoAudio();
		in.setAudioChannels(2);
		in.setAudioSampleFrequency(48000);
		// 200 is more than a one-byte EBML size can hold, so the size takes two bytes.
		byte[] config = new byte[200];
		for (int i = 0; i < config.length; i++)
			config[i] = (byte)(i * 7);
		in.setCodecConfig(config);
		byte[] data = WebMUtils.audioCodecConfigToWebMTrack(in, 2, 2);

		MediaCodecInfoAudio out = WebMUtils.webmTrackToAudioCodecConfig(data, 2, data.length - 2);
		assertEquals(9, out.getCodecId());
		assertEquals(2, out.getAudioChannels());
		assertEquals(48000, out.getAudioSampleFrequency());
		assertArrayEquals(config, out.getCodecConfig());
	}

	@Test
	public void truncatedTrackKeepsDefaults()
	{
		MediaCodecInfoVideo in = new MediaCodecInfoVideo();
		in.setDisplayWidth(640);
		in.setDisplayHeight(360);
		byte[] data = WebMUtils.videoCodecConfigToWebMTrack(in, 1, 0);
		// Cut at 20 bytes: the codec is read, fields past the cut stay 0.
		MediaCodecInfoVideo out = WebMUtils.webmTrackToVideoCodecConfig(data, 0, 20);
		assertEquals(8, out.getCodecId());
		assertEquals(0, out.getDisplayWidth());
	}
}
