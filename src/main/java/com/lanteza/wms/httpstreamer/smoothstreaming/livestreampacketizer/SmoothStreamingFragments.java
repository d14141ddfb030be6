package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * The finished live fragments of one track by start timecode (100ns units), trimmed to the buffer window.
 * Durations set in milliseconds.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * Exposed so callers can hold the same monitor across several calls here.
	 */
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A backward timecode is only logged; the fragment is still stored. The map keeps key
			// order, and an equal start replaces the earlier fragment.
			if (!fragments.isEmpty() && startTimecode < fragments.lastKey())
				WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).warn("addFragment[" + contextStr + "][" + type + "]: timecode went back: " + startTimecode + " < " + fragments.lastKey());
			fragments.put(startTimecode, fragment);
		}
	}

	// keeps the fragments of the buffer and manifest windows counted back from lastFragmentTimecode (or the newest fragment)
	public void trim(long lastFragmentTimecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			// A negative argument means measure from the newest start key.
			long reference = lastFragmentTimecode >= 0 ? lastFragmentTimecode : fragments.lastKey();
			// Milliseconds to 100ns units, e.g. 60000 ms gives 600,000,000.
			long keepDuration = Math.max(smoothBufferTargetDuration, smoothManifestTargetDuration) * 10000L;
			int keepCount = Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount);
			// Never trims below keepCount, and only removes from the oldest end. E.g. reference
			// 1,000,000,000, keep 600,000,000: a first stop of 300,000,000 is removed, 500,000,000
			// stays.
			while (fragments.size() > keepCount)
			{
				SmoothStreamingFragment first = fragments.get(fragments.firstKey());
				if (reference - first.getStopTimecode() <= keepDuration)
					break;
				fragments.remove(fragments.firstKey());
			}
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Oldest start to newest stop, so any gaps between fragments count in the span.
			return fragments.get(fragments.lastKey()).getStopTimecode() - fragments.firstKey();
		}
	}

	// {first start, last stop, span of the newest minFragmentCount fragments} or null when empty
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			long stop = list.get(list.size() - 1).getStopTimecode();
			// A count above the size clamps to the oldest; e.g. 5 fragments, count 3 uses index 2.
			long minStart = list.get(Math.max(0, list.size() - minFragmentCount)).getStartTimecode();
			return new long[]{list.get(0).getStartTimecode(), stop, stop - minStart};
		}
	}

	// {start, stop} of the fragments in the window, extended back to at least minFragmentCount fragments
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int first = -1;
			int last = -1;
			for (int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// Overlap test where touching ends do not count.
				if (fragment.getStopTimecode() > startTimecode && fragment.getStartTimecode() < stopTimecode)
				{
					if (first < 0)
						first = i;
					last = i;
				}
			}
			// With no overlap, fall back to the newest fragment starting before stopTimecode. If
			// there is none, last stays -1 and the list is empty.
			if (last < 0)
			{
				for (last = list.size() - 1; last >= 0 && list.get(last).getStartTimecode() >= stopTimecode; last--)
					;
				first = last;
			}
			if (last >= 0)
				first = Math.min(first, Math.max(0, last - minFragmentCount + 1));
			for (int i = Math.max(first, 0); i <= last; i++)
				timeInfo.add(new long[]{list.get(i).getStartTimecode(), list.get(i).getStopTimecode()});
		}
		return timeInfo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			SmoothStreamingMediaInfoAudio mediaInfo = null;
			for (SmoothStreamingFragment fragment : fragments.values())
				mediaInfo = fragment.getMediaInfoAudio() != null ? fragment.getMediaInfoAudio() : mediaInfo;
			return mediaInfo;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			SmoothStreamingMediaInfoVideo mediaInfo = null;
			for (SmoothStreamingFragment fragment : fragments.values())
				mediaInfo = fragment.getMediaInfoVideo() != null ? fragment.getMediaInfoVideo() : mediaInfo;
			return mediaInfo;
		}
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean forward)
	{
		return getFragmentBytes(startTimecode, forward, 0);
	}

	// the fragment starting at the timecode (or, forward, the next one after it), moved on by chunkOffset fragments
	public PacketFragmentList getFragmentBytes(long startTimecode, boolean forward, int chunkOffset)
	{
		synchronized (lock)
		{
			// tailMap includes a fragment starting exactly at startTimecode.
			Iterator<SmoothStreamingFragment> iter = fragments.tailMap(startTimecode).values().iterator();
			if (!iter.hasNext())
				return null;
			SmoothStreamingFragment fragment = iter.next();
			// Without forward only an exact start match is served.
			if (fragment.getStartTimecode() != startTimecode && !forward)
				return null;
			for (int i = 0; i < chunkOffset; i++)
			{
				// Stepping past the newest fragment yields null rather than the last one.
				if (!iter.hasNext())
					return null;
				fragment = iter.next();
			}
			return fragment.getFragmentList();
		}
	}
}
