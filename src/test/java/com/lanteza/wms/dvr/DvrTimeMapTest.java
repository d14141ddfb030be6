package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class DvrTimeMapTest
{
	@Test
	public void dvrTimesWithoutAnEntryBeforeThemHaveNoMapping()
	{
		DvrTimeMap timeMap = new DvrTimeMap();
		Assert.assertEquals(-1, timeMap.dvrToUtc(500));
		Assert.assertFalse(timeMap.containsTime(500, IDvrConstants.DvrTimeScale.DVR_TIME));

		// a recording whose first entry starts at DVR 1000, packet time 3000, UTC 9000
		timeMap.addToManifest(new DvrManifestTimeMapEntry(0, 0, 1000, 3000, 9000, new TimeMapRecord(1000, 3000, 9000)));
		Assert.assertEquals(-1, timeMap.dvrToUtc(500));
		Assert.assertEquals(-1, timeMap.dvrToPt(500));
		Assert.assertFalse(timeMap.containsTime(500, IDvrConstants.DvrTimeScale.DVR_TIME));
		Assert.assertEquals(9500, timeMap.dvrToUtc(1500));
		Assert.assertEquals(3500, timeMap.dvrToPt(1500));
	}
}
