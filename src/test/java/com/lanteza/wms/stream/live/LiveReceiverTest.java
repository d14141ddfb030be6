package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.publish.Publisher;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class LiveReceiverTest
{
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void publishedDataIsRefusedWithoutALicence()
	{
		// A record-type stream with no play class.
		env.addStreamType("liverecord", MediaStreamLiveRecord.class, null);
		Publisher publisher = Publisher.createInstance(env.appInstance);
		publisher.setStreamType("liverecord");
		publisher.publish("cam1");
		IMediaStream stream = publisher.getStream();
		Assert.assertTrue(stream instanceof MediaStreamLiveRecord);

		// 0x12 begins a key frame. It is fed in two 3-byte pieces after startVideoData announces
		// the full length.
		byte[] frame = new byte[]{0x12, 1, 2, 3, 4, 5};
		publisher.startVideoData(frame.length, 0);
		try
		{
			publisher.addVideoDataInc(frame, 0, 3);
		}
		catch (RuntimeException e)
		{
			// the refusal's log text is a hidden string: decoding it throws; the refusal itself stands
		}
		// The second piece is still accepted after the first threw.
		publisher.addVideoDataInc(frame, 3, 3);

		for (int i = 1; i < 20; i++)
		{
			publisher.addVideoData(frame, i * 40);
			publisher.addAudioData(new byte[]{0x2F, 1}, i * 40);
		}
		publisher.flush();
		// Neither the 20 key frames nor the audio reach the stream, and no video codec is ever
		// taken.
		Assert.assertTrue(stream.getPlayPackets().isEmpty());
		Assert.assertNull(stream.getLastKeyFrame());
		Assert.assertEquals(-1, stream.getPublishVideoCodecId());
	}
}
