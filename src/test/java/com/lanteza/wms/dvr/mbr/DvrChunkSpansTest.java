package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import org.junit.Assert;
import org.junit.Test;

import java.util.Arrays;

public class DvrChunkSpansTest
{
	@Test
	public void spansAndGapsComeInTheOrderOfTheirStartTimes()
	{
		// spans of chunks 0-2, 3-5 and 6-9; packet times jump back after the first gap, UTC times don't
		DvrChunkSpan first = new DvrChunkSpan(0, 2, 6000, 0, 10000, 500000);
		DvrChunkSpan second = new DvrChunkSpan(3, 5, 6000, 6000, 1000, 510000);
		DvrChunkSpan third = new DvrChunkSpan(6, 9, 8000, 12000, 8000, 520000);
		DvrChunkSpans spans = new DvrChunkSpans("cam1.0");
		spans.addSpan(first);
		spans.addSpan(second);
		spans.addSpan(third);

		DvrSpanGap lateGap = new DvrSpanGap(DvrTimeScale.UTC_TIME, 528000, 530000);
		DvrSpanGap earlyGap = new DvrSpanGap(DvrTimeScale.UTC_TIME, 506000, 510000);
		spans.addGap(lateGap);
		spans.addGap(earlyGap);
		// The gaps were added late one first, but the list orders everything by UTC start: 500000,
		// 506000, 510000, 520000, 528000.
		Assert.assertEquals(Arrays.<Object>asList(first, earlyGap, second, third, lateGap), spans.getSpansAndGaps(DvrTimeScale.UTC_TIME));

		DvrChunkSpans packetSpans = new DvrChunkSpans("cam1.0");
		packetSpans.addSpan(second);
		packetSpans.addSpan(third);
		// In packet time the second span ends at 1000 + 6000 = 7000 and the third starts at 8000,
		// so this gap sits between them.
		DvrSpanGap gap = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 7000, 8000);
		packetSpans.addGap(gap);
		Assert.assertEquals(Arrays.<Object>asList(second, gap, third), packetSpans.getSpansAndGaps(DvrTimeScale.PACKET_TIME));

		// in DVR time, without gaps
		packetSpans.gaps.clear();
		Assert.assertEquals(Arrays.<Object>asList(second, third), packetSpans.getSpansAndGaps(DvrTimeScale.DVR_TIME));
	}
}
