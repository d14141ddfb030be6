package com.lanteza.wms.transcoder.model;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderWorkerVideoScalerTest
{
	private static void set(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	// the transcoder's constructor asks for a licence: it is made without its constructor, and what
	// TranscoderSession.init would have made (the stream, the session and its video decoder) is set by hand
	@Test
	public void audioOnlyDestinationLetsTheFrameThrough() throws Exception
	{
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)((sun.misc.Unsafe)unsafeField.get(null)).allocateInstance(LiveStreamTranscoder.class);

		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamDestination audioOnly = new TranscoderStreamDestination();
		audioOnly.addAudio();
		stream.putDestination("audio", audioOnly);
		TranscoderSession session = new TranscoderSession();
		session.getSessionVideo().setDecoderTotalFrames(1);
		session.getSessionVideo().setEncoderTotalFrames(1);
		set(transcoder, "transcoderStream", stream);
		set(transcoder, "transcoderSession", session);

		TranscoderStreamSourceVideo sourceVideo = stream.getSource().getVideo();
		TranscoderWorkerVideoDecoder decoder = new TranscoderWorkerVideoDecoder();
		decoder.init(transcoder, sourceVideo);
		set(session, "videoDecoder", decoder);
		TranscoderWorkerVideoScaler scaler = new TranscoderWorkerVideoScaler();
		scaler.init(transcoder, sourceVideo);

		session.getSessionVideo().addScalerDecodedFrame(new TranscoderDecodedFrame());
		scaler.run();
		Assert.assertEquals(1, scaler.frameCount);
		Assert.assertEquals(-1, session.getSessionVideo().getEncoderNextFrame());
	}
}
