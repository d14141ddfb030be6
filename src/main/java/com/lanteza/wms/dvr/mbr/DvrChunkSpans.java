package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class DvrChunkSpans
{
	public String identifier;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Kept in insertion order; getSpansAndGaps relies on spans being added in start-time order.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	// spans and gaps in the order of their start times in the given time scale
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		// Merges the two ordered sequences, placing a span that starts at the same time as a gap
		// before that gap. Example: spans at 0, 10 and 20 with a gap at 10 give span 0, span 10,
		// gap, span 20.
		List<Object> result = new ArrayList<Object>(spans.size() + gaps.size());
		int spanIndex = 0;
		for (DvrSpanGap gap : gaps)
		{
			while (spanIndex < spans.size() && spans.get(spanIndex).getStartTime(timeScale) <= gap.startTime)
				result.add(spans.get(spanIndex++));
			result.add(gap);
		}
		while (spanIndex < spans.size())
			result.add(spans.get(spanIndex++));
		return result;
	}
}
