package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.dvr.DvrTestEnv;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderWorkerVideoScalerTest
{
	// the transcoder's constructor asks for a licence: the test begins behind it, and what
	// TranscoderSession.init would have made (the stream, the session and its video decoder) is set by hand
	@Test
	public void audioOnlyDestinationLetsTheFrameThrough() throws Exception
	{
		LiveStreamTranscoder transcoder = DvrTestEnv.createBehindLicenceCheck(LiveStreamTranscoder.class);

		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamDestination audioOnly = new TranscoderStreamDestination();
		audioOnly.addAudio();
		stream.putDestination("audio", audioOnly);
		TranscoderSession session = new TranscoderSession();
		session.getSessionVideo().setDecoderTotalFrames(1);
		session.getSessionVideo().setEncoderTotalFrames(1);
		DvrTestEnv.setField(transcoder, "transcoderStream", stream);
		DvrTestEnv.setField(transcoder, "transcoderSession", session);

		TranscoderStreamSourceVideo sourceVideo = stream.getSource().getVideo();
		TranscoderWorkerVideoDecoder decoder = new TranscoderWorkerVideoDecoder();
		decoder.init(transcoder, sourceVideo);
		DvrTestEnv.setField(session, "videoDecoder", decoder);
		TranscoderWorkerVideoScaler scaler = new TranscoderWorkerVideoScaler();
		scaler.init(transcoder, sourceVideo);

		session.getSessionVideo().addScalerDecodedFrame(new TranscoderDecodedFrame());
		scaler.run();
		Assert.assertEquals(1, scaler.frameCount);
		Assert.assertEquals(-1, session.getSessionVideo().getEncoderNextFrame());
	}
}
