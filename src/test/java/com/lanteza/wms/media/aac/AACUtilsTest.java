package com.lanteza.wms.media.aac;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class AACUtilsTest
{
	// AAC-LC, 44.1kHz (index 4), stereo: config bytes 0x12 0x10; the ADTS header of a 100 byte frame
	@Test
	public void codecConfigAndADTSHeader()
	{
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(4, frame.getRateIndex());
		assertEquals(2, frame.getChannelIndex());
		assertEquals(2, frame.getChannels());

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		assertArrayEquals(new byte[]{0x12, 0x10}, config);

		frame.setSize(100);
		frame.setErrorBitsAbsent(true);
		byte[] adts = new byte[9];
		AACUtils.frameToDTSBuffer(frame, adts, 2);
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x0c, (byte)0x9f, (byte)0xfc}, Arrays.copyOfRange(adts, 2, 9));
		assertEquals(1024, frame.getSampleCount());
		frame.setRdb(1);
		assertEquals(2048, frame.getSampleCount());
	}

	// the ADTS header and config above, read back: 44.1kHz is sample rate index 4
	@Test
	public void sampleRateFromADTSHeaderAndConfig()
	{
		byte[] adts = {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x0c, (byte)0x9f, (byte)0xfc};
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertNotNull(frame);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(100, frame.getSize());
		assertEquals(44100, AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0).getSampleRate());
		assertEquals(4, AACUtils.sampleRateToIndex(44100));
	}
}
