package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderSessionAudioTest
{
	// the audio decoder's use of the ring: a decoded frame is free once each of its encoders is done
	@Test
	public void decoderRingFreesFramesInOrderWhenAllEncodersAreDone()
	{
		TranscoderSessionAudio session = new TranscoderSessionAudio();
		// A ring of two decoded frames.
		session.setDecoderTotalFrames(2);
		session.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(8, 0, 4)));
		Assert.assertTrue(session.isDecoderWorkWaiting());

		Assert.assertEquals(0, session.getDecoderNextFrame());
		session.incDecoderSentFrames();
		// Frame 0 waits on two encoders and frame 1 on one. With both slots taken, no frame is
		// free (-1).
		session.addEncoderFrameCounter(0, 2);
		Assert.assertEquals(1, session.getDecoderNextFrame());
		session.incDecoderSentFrames();
		session.addEncoderFrameCounter(1, 1);
		Assert.assertEquals(-1, session.getDecoderNextFrame());
		Assert.assertFalse(session.isDecoderWorkWaiting());

		// Frames free in order: finishing frame 1 frees nothing until frame 0 has both of its
		// marks.
		session.markEncoderFrameDone(1);
		session.markEncoderFrameDone(0);
		Assert.assertEquals(-1, session.getDecoderNextFrame());
		session.markEncoderFrameDone(0);
		Assert.assertEquals(2, session.getDecoderNextFrame());
		Assert.assertTrue(session.isDecoderWorkWaiting());

		// pass-through only: the decoder marks everything done at once
		session.incDecoderSentFrames();
		session.addEncoderFrameCounter(2, 1);
		session.incDecoderSentFrames();
		// Everything is freed at once, so after four sent frames the next index is 4.
		session.markEncoderAllFramesDone();
		Assert.assertEquals(4, session.getDecoderNextFrame());
	}
}
