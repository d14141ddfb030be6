package com.lanteza.wms.stream.live;

import org.junit.Assert;
import org.junit.Test;

public class NullLiveReceiverTest
{
	@Test
	public void countsPacketBytesUntilEachPacketIsWhole()
	{
		NullLiveReceiver receiver = new NullLiveReceiver();
		byte[] data = new byte[300];

		receiver.startVideoPacket();
		// Before any data arrives, the whole packet size counts as missing.
		Assert.assertEquals(300, receiver.getVideoMissing(300));
		receiver.addVideoData(data, 0, 128, 300, 0);
		Assert.assertEquals(172, receiver.getVideoMissing(300));
		receiver.addVideoData(data, 128, 128, 300, 0);
		Assert.assertEquals(44, receiver.getVideoMissing(300));
		receiver.addVideoData(data, 256, 44, 300, 0);
		// 128 + 128 + 44 = 300 completes the packet, so the count starts again at the full size.
		Assert.assertEquals(300, receiver.getVideoMissing(300));

		// Audio and data keep their own counts: 20 - 10 leaves 10, and 40 - 5 leaves 35. The
		// finished video count stays at 300.
		receiver.addAudioData(data, 0, 10, 20, 0);
		receiver.addDataData(data, 0, 5, 40, 0);
		Assert.assertEquals(10, receiver.getAudioMissing(20));
		Assert.assertEquals(35, receiver.getDataMissing(40));
		Assert.assertEquals(300, receiver.getVideoMissing(300));

		// resetTimecodes drops the partial audio and data packets, so both counts go back to full.
		receiver.resetTimecodes();
		Assert.assertEquals(20, receiver.getAudioMissing(20));
		Assert.assertEquals(40, receiver.getDataMissing(40));
	}

	@Test
	public void startPacketDropsAPartialPacket()
	{
		NullLiveReceiver receiver = new NullLiveReceiver();
		receiver.addAudioData(new byte[8], 0, 8, 16, 0);
		Assert.assertEquals(8, receiver.getAudioMissing(16));
		receiver.startAudioPacket();
		Assert.assertEquals(16, receiver.getAudioMissing(16));
	}

	@Test
	public void publishStreamReadyNeedsTheCheckedCodecs()
	{
		NullLiveReceiver receiver = new NullLiveReceiver();
		// A check that is turned off needs no codec; a check that is on needs its codec id to be
		// set.
		Assert.assertTrue(receiver.isPublishStreamReady(false, false));
		Assert.assertFalse(receiver.isPublishStreamReady(true, false));
		receiver.setAudioCodecId(10);
		Assert.assertTrue(receiver.isPublishStreamReady(true, false));
		Assert.assertFalse(receiver.isPublishStreamReady(true, true));
		receiver.setVideoCodecId(7);
		Assert.assertTrue(receiver.isPublishStreamReady(true, true));
	}
}
