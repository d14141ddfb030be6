package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	/**
	 * Each holder carries two bytes and a chosen submit time, which decides when flush releases
	 * it.
	 */
	private static TranscoderPacketSorterHolder holder(TranscoderWorkerSortAdder sender, int type, long timecode, long submitTimecode)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sender, type, timecode);
		holder.addFragment(new byte[] {(byte)type, (byte)timecode}, 0, 2);
		holder.submitTimecode = submitTimecode;
		return holder;
	}

	private static List<String> sent(TranscoderWorkerSortAdder sortAdder)
	{
		List<String> sent = new ArrayList<String>();
		for (TranscoderPacketSorterHolder holder : sortAdder.pendingHolders)
			sent.add(holder.packetType + "@" + holder.packetTimecode);
		return sent;
	}

	// the sorter's thread calls flush every flush interval; the test calls it itself
	@Test
	public void flushSendsBufferedPacketsInTimecodeOrder()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		sorter.setBufferSize(500);
		TranscoderWorkerSortAdder low = new TranscoderWorkerSortAdder();
		TranscoderWorkerSortAdder high = new TranscoderWorkerSortAdder();
		// old is 2 s back, past the 500 ms buffer. recent is a minute ahead, so it is never due
		// here.
		long old = System.currentTimeMillis() - 2000;
		long recent = System.currentTimeMillis() + 60000;

		sorter.addVideoPacket("low", holder(low, 9, 0, old));
		sorter.addVideoPacket("low", holder(low, 9, 40, old));
		sorter.addVideoPacket("low", holder(low, 9, 80, old));
		sorter.addVideoPacket("low", holder(low, 9, 120, recent));
		sorter.addAudioPacket("low", holder(low, 8, 20, old));
		sorter.addAudioPacket("low", holder(low, 8, 60, old));
		sorter.addAudioPacket("low", holder(low, 8, 100, recent));
		sorter.addDataPacket("low", holder(low, 18, 50, old));
		sorter.addVideoPacket("high", holder(high, 9, 10, old));
		sorter.addAudioPacket("high", holder(high, 8, 5, old));

		sorter.flush();
		// Each sender gets its due packets merged across video, audio and data in timecode order.
		// 120 and 100 are held back.
		Assert.assertEquals("[9@0, 8@20, 9@40, 18@50, 8@60, 9@80]", sent(low).toString());
		Assert.assertEquals("[8@5, 9@10]", sent(high).toString());
		Assert.assertTrue(low.isWorkWaiting());

		// packets younger than the buffer wait for the next flush
		sorter.flush();
		// The second flush releases nothing, so the count stays at 6.
		Assert.assertEquals(6, low.pendingHolders.size());
	}

	@Test
	public void submitTimecodeComesFromTheNearestSubmittedPacketAndNeverGoesBack()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();

		long before = System.currentTimeMillis();
		sorter.addVideoSubmitTimecode(1000);
		long after = System.currentTimeMillis();
		// With -1 of its own, the packet takes the wall time at which the nearby timecode 1000 was
		// submitted.
		TranscoderPacketSorterHolder video = holder(sortAdder, 9, 1033, -1);
		sorter.addVideoPacket("s", video);
		Assert.assertTrue(video.submitTimecode >= before && video.submitTimecode <= after);

		TranscoderPacketSorterHolder first = holder(sortAdder, 8, 0, 5000);
		TranscoderPacketSorterHolder second = holder(sortAdder, 8, 23, 1000);
		sorter.addAudioPacket("s", first);
		sorter.addAudioPacket("s", second);
		// Its own 1000 is below the 5000 already given, so it is raised to 5000.
		Assert.assertEquals(5000, second.submitTimecode);
	}
}
