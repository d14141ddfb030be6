package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// repeater holders of one track in sequence order, trimmed to the fragments a repeater needs
public class SmoothStreamingRepeaterList
{
	/**
	 * Supplied by the caller; every method synchronizes on it, not on this list.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> holders = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			// Type 0 means unset, so the holder takes the list's track type.
			if (holder.getType() == 0)
				holder.setType(type);
			// Sequences rise by one per item and are never reused, so seq minus the first held
			// sequence finds an item even after trimming.
			holder.setSequence(nextSequence++);
			holders.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return holders.isEmpty() ? -1 : holders.get(holders.size() - 1).getSequence();
		}
	}

	// the items from the given sequence on (all items when negative)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> items, long seq)
	{
		synchronized (lock)
		{
			if (seq < 0)
				items.addAll(holders);
			else if (!holders.isEmpty())
			{
				// If the first held sequence is 40, seq 45 gives index 5. A seq already trimmed or
				// not yet added adds nothing.
				long index = seq - holders.get(0).getSequence();
				if (index >= 0 && index < holders.size())
					items.addAll(holders.subList((int)index, holders.size()));
			}
		}
	}

	// drops the holders before the newest fragment start that leaves minFragmentCount fragments and targetDuration (ms)
	public void trim(int minFragmentCount, int targetDuration, long lastFragmentTimecode)
	{
		synchronized (lock)
		{
			// A negative timecode leaves the list as it is.
			if (lastFragmentTimecode < 0)
				return;
			// Milliseconds to 100ns units, using long arithmetic: 4000 ms gives 40,000,000.
			long target = targetDuration * 10000L;
			int count = 0;
			// Walks back from the newest item. Holder 0 is never the cut point, and the cut keeps
			// the fragment start at i.
			for (int i = holders.size() - 1; i > 0; i--)
			{
				SmoothStreamingRepeaterHolder holder = holders.get(i);
				if (holder.getRepeaterType() != SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
					continue;
				count++;
				if (count >= minFragmentCount && lastFragmentTimecode - holder.getStartTime() >= target)
				{
					holders.subList(0, i).clear();
					break;
				}
			}
		}
	}
}
