package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderSessionTest
{
	private long now = 1000000;

	// one filter sample per second: the oldest queued packet is behindMS old
	private void sample(TranscoderSession session, TranscoderAMFPacketHolder queued, long behindMS)
	{
		now += 1001;
		queued.systime = now - behindMS;
		session.updateBehindFilter(now);
	}

	// init needs a LiveStreamTranscoder, whose constructor asks for a licence: the session is driven without it
	@Test
	public void behindFilterSkipsFramesWhileTheSessionLagsAndRestoresThem()
	{
		TranscoderSession session = new TranscoderSession();
		TranscoderSessionVideo video = session.getSessionVideo();
		TranscoderSessionAudio audio = session.getSessionAudio();
		TranscoderSessionVideoEncode encode = video.addEncodeSession("360p");
		TranscoderAMFPacketHolder queued = new TranscoderAMFPacketHolder(new AMFPacket(9, 0, 10));
		video.addPacket(queued);

		for (int i = 0; i < 5; i++)
			sample(session, queued, 3600);
		Assert.assertEquals("no level before the window is full", 0, encode.getSkipFrameCount());
		sample(session, queued, 3600);
		Assert.assertEquals(4, encode.getSkipFrameCount());
		Assert.assertEquals(0, video.getDecoderFilter());

		sample(session, queued, 0);
		Assert.assertEquals(2, encode.getSkipFrameCount());
		sample(session, queued, 0);
		Assert.assertEquals(1, encode.getSkipFrameCount());
		sample(session, queued, 0);
		Assert.assertEquals(0, encode.getSkipFrameCount());

		for (int i = 0; i < 5; i++)
			sample(session, queued, 13000);
		Assert.assertEquals(255, video.getDecoderFilter());
		Assert.assertEquals(255, audio.getDecoderFilter());

		// caught up: the queue is empty, every frame is decoded again from the next key frame
		video.popPacket();
		video.setWaitForKeyFrame(false);
		for (int i = 0; i < 5; i++)
			session.updateBehindFilter(now += 1001);
		Assert.assertEquals(0, video.getDecoderFilter());
		Assert.assertEquals(0, audio.getDecoderFilter());
		Assert.assertEquals(0, encode.getSkipFrameCount());
		Assert.assertTrue(video.isWaitForKeyFrame());
	}
}
