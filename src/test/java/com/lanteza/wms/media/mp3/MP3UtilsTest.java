package com.lanteza.wms.media.mp3;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MP3UtilsTest
{
	/**
	 * MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding: frames are 144 * 128000 / 44100 = 417
	 * bytes.
	 */
	static final byte[] HEADER = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x40};

	// where a seek lands in the middle of a file: the first header whose frame is followed by another header
	@Test
	public void decodeFirstChunkSkipsFalseSync()
	{
		byte[] data = new byte[11 + 3 * 417];
		// A sync at 2 whose frame end (419) holds no header; the real frames are at 11, 428 and
		// 845.
		System.arraycopy(HEADER, 0, data, 2, 4);
		for (int i = 0; i < 3; i++)
			System.arraycopy(HEADER, 0, data, 11 + i * 417, 4);
		System.arraycopy(HEADER, 0, data, 11 + 100, 4);
		assertEquals(11, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 0));

		byte[] shifted = new byte[data.length + 5];
		System.arraycopy(data, 0, shifted, 5, data.length);
		// The result is counted from the given offset.
		assertEquals(11, MP3Utils.decodeFirstChunkMP3(shifted, 5, data.length, 0));

		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[500], 0, 500, 0));
	}

	// the smooth streaming audio private data of an MP3 track
	@Test
	public void mp3FrameToWaveFormatEX()
	{
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(HEADER);
		assertArrayEquals(new byte[]{0x55, 0, 2, 0, 0x44, (byte)0xac, 0, 0}, Arrays.copyOf(wfx, 8));
		// MPEG-1 Layer II, 48 kHz, mono: format tag 0x50 instead of 0x55.
		byte[] mono = {(byte)0xff, (byte)0xfd, (byte)0x94, (byte)0xc0};
		wfx = MP3Utils.mp3FrameToWaveFormatEX(mono);
		assertEquals(0x50, wfx[0]);
		assertEquals(1, wfx[2]);
		assertEquals(48000, (wfx[4] & 0xff) | (wfx[5] & 0xff) << 8);
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[4]));
	}
}
