package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderSessionVideoTest
{
	// the scaler's and encoders' use of the rings: a decoded frame takes a decoder slot until the scaler
	// moved it into an encoder slot, which is free once each of its encoders is done
	@Test
	public void frameRingsFillAndFreeAsTheWorkersGoOn()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setDecoderTotalFrames(1);
		session.setEncoderTotalFrames(2);

		session.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(9, 0, 10)));
		Assert.assertTrue(session.isDecoderWorkWaiting());

		// decoder: frame 0 decoded, the only slot is taken
		Assert.assertEquals(0, session.getDecoderNextFrame());
		session.incDecoderSentFrames();
		Assert.assertEquals(-1, session.getDecoderNextFrame());
		Assert.assertFalse(session.isDecoderWorkWaiting());

		TranscoderDecodedFrame decoded = new TranscoderDecodedFrame();
		session.addScalerDecodedFrame(decoded);
		Assert.assertTrue(session.isScalerWorkWaiting());

		// scaler: moves it into encoder frame 0 for two encoders, the decoder slot is free again
		Assert.assertEquals(0, session.getEncoderNextFrame());
		Assert.assertSame(decoded, session.popScalerDecodedFrame());
		session.incDecoderCurrentFrame();
		session.incEncoderSentFrames();
		session.addEncoderFrameCounter(0, 2);
		Assert.assertEquals(1, session.getDecoderNextFrame());

		// encoder frame 1 for two encoders: the ring is full
		session.incEncoderSentFrames();
		session.addEncoderFrameCounter(1, 2);
		Assert.assertEquals(-1, session.getEncoderNextFrame());
		session.addScalerDecodedFrame(new TranscoderDecodedFrame());
		Assert.assertFalse(session.isScalerWorkWaiting());

		// frame 1 done by both encoders first: frame 0 still holds the ring
		session.markEncoderFrameDone(1);
		session.markEncoderFrameDone(1);
		Assert.assertEquals(-1, session.getEncoderNextFrame());
		session.markEncoderFrameDone(0);
		Assert.assertEquals(-1, session.getEncoderNextFrame());
		session.markEncoderFrameDone(0);
		Assert.assertEquals(2, session.getEncoderNextFrame());
		Assert.assertTrue(session.isScalerWorkWaiting());

		// a frame no encoder waits for is released with the next counter
		session.incEncoderSentFrames();
		session.incEncoderSentFrames();
		Assert.assertEquals(-1, session.getEncoderNextFrame());
		session.addEncoderFrameCounter(3, 1);
		Assert.assertEquals(4, session.getEncoderNextFrame());
	}

	@Test
	public void allFramesDoneFreesBothRings()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setDecoderTotalFrames(1);
		session.setEncoderTotalFrames(1);
		session.incDecoderSentFrames();
		session.incEncoderSentFrames();
		session.addEncoderFrameCounter(0, 3);
		Assert.assertEquals(-1, session.getDecoderNextFrame());
		Assert.assertEquals(-1, session.getEncoderNextFrame());

		session.markEncoderAllFramesDone();
		Assert.assertEquals(1, session.getDecoderNextFrame());
		Assert.assertEquals(1, session.getEncoderNextFrame());

		// a late done for the cleared frame changes nothing
		session.markEncoderFrameDone(0);
		Assert.assertEquals(1, session.getEncoderNextFrame());
	}

	@Test
	public void leavingAFrameFilterWaitsForAKeyFrame()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setWaitForKeyFrame(false);

		session.setDecoderFilter(1);
		Assert.assertFalse(session.isWaitForKeyFrame());
		session.setDecoderFilter(255);
		Assert.assertTrue(session.isWaitForKeyFrame());

		session.setWaitForKeyFrame(false);
		session.setDecoderFilter(0);
		Assert.assertTrue(session.isWaitForKeyFrame());

		session.setWaitForKeyFrame(false);
		session.setDecoderFilter(0);
		Assert.assertFalse(session.isWaitForKeyFrame());
	}
}
