package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingRepeaterListTest
{
	private static SmoothStreamingRepeaterHolder holder(int repeaterType, long startTime)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(repeaterType);
		holder.setStartTime(startTime);
		return holder;
	}

	// a clear, then six 2 s fragments of start, packet and end holders
	private static SmoothStreamingRepeaterList list()
	{
		// Items added without a type take the list's type, 8. A type already set is kept, as the
		// end of the first test shows.
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 8);
		list.addRepeaterItem(holder(SmoothStreamingRepeaterHolder.REPEATER_CLEAR, 0));
		for (int i = 0; i < 6; i++)
		{
			long start = i * 20000000L;
			list.addRepeaterItem(holder(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, start));
			list.addRepeaterItem(holder(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET, start));
			list.addRepeaterItem(holder(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, start));
		}
		return list;
	}

	@Test
	public void itemsAreNumberedAndReadFromASequence()
	{
		SmoothStreamingRepeaterList list = list();
		// 19 items numbered from 0, so the last is 18.
		Assert.assertEquals(18, list.getRepeaterLastSeqence());
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		list.getRepeaterItems(items, -1);
		Assert.assertEquals(19, items.size());
		Assert.assertEquals(8, items.get(0).getType());
		items.clear();
		// Reading from a sequence includes that item: 16, 17, 18.
		list.getRepeaterItems(items, 16);
		Assert.assertEquals(3, items.size());
		Assert.assertEquals(16, items.get(0).getSequence());
		items.clear();
		// A sequence past the last gives nothing.
		list.getRepeaterItems(items, 19);
		Assert.assertEquals(0, items.size());

		SmoothStreamingRepeaterHolder video = holder(SmoothStreamingRepeaterHolder.REPEATER_CLEAR, 0);
		video.setType(9);
		list.addRepeaterItem(video);
		Assert.assertEquals(9, video.getType());
		Assert.assertEquals(19, video.getSequence());
	}

	// keeps at least the minimum count of fragments reaching back the target duration from the newest fragment start
	@Test
	public void trimDropsWholeFragmentsBeforeTheWindow()
	{
		SmoothStreamingRepeaterList list = list();
		// With -1 nothing is dropped here.
		list.trim(2, 4000, -1);
		Assert.assertEquals(18, list.getRepeaterLastSeqence());
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		list.getRepeaterItems(items, -1);
		Assert.assertEquals(19, items.size());

		// 4 s back from the start at 10 s reaches the fragment at 6 s. That keeps fragments 3 to
		// 5, nine items from sequence 1 + 3 * 3 = 10. Three fragments already exceed the count of
		// 2.
		list.trim(2, 4000, 5 * 20000000L);
		items.clear();
		list.getRepeaterItems(items, -1);
		Assert.assertEquals(9, items.size());
		Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, items.get(0).getRepeaterType());
		Assert.assertEquals(3 * 20000000L, items.get(0).getStartTime());
		Assert.assertEquals(10, items.get(0).getSequence());

		// reading from a sequence still counts from the first kept item; older ones are gone
		items.clear();
		list.getRepeaterItems(items, 16);
		Assert.assertEquals(16, items.get(0).getSequence());
		items.clear();
		list.getRepeaterItems(items, 4);
		Assert.assertEquals(0, items.size());

		// A minimum count of 4 cannot bring back dropped fragments.
		list.trim(4, 0, 5 * 20000000L);
		items.clear();
		list.getRepeaterItems(items, -1);
		Assert.assertEquals(9, items.size());
	}
}
