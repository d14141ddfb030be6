package com.lanteza.wms.media.model;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MediaCodecInfoBaseTest
{
	static MediaCodecInfoAudio aacInfo()
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setCodecConfig(new byte[]{0x12, 0x10});
		return info;
	}

	// two infos of the same codec and config are one key in a set and found in a list, and not one with another rate
	@Test
	public void equalInfosInCollections()
	{
		assertEquals(1, new HashSet<Object>(Arrays.asList(aacInfo(), aacInfo())).size());
		assertTrue(Arrays.asList(aacInfo()).contains(aacInfo()));

		// an audio info of another sample rate is another key
		MediaCodecInfoAudio other = aacInfo();
		other.setAudioSampleFrequency(48000);
		assertFalse(Arrays.asList(aacInfo()).contains(other));
	}
}
