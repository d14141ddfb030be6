package com.lanteza.wms.rtp.model;

import org.junit.Assert;
import org.junit.Test;

public class RTPTrackTest
{
	@Test
	public void codecIdsComeFromThePublishedStream()
	{
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("audio", 8, 48000);
		rtpStream.mediaStream.setPublishVideoCodecId(7);
		rtpStream.mediaStream.setPublishAudioCodecId(10);
		Assert.assertEquals(10, track.getAudioCodecId());
		Assert.assertEquals(7, track.getVideoCodecId());
	}
}
