package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class DvrTimeMapperTest
{
	@Test
	public void packetTimesMapOntoTheDvrTimeline()
	{
		// a new mapper maps the first packet time it is given to the DVR time it starts at
		DvrTimeMapper mapper = new DvrTimeMapper(4000);
		Assert.assertEquals(-1, mapper.getPacketTime());
		Assert.assertEquals(4000, mapper.getDvrTime(70000));
		Assert.assertEquals(4500, mapper.getDvrTime(70500));
		Assert.assertEquals(70000, mapper.getPacketTime());

		mapper.setMapping(10000, 200);
		Assert.assertEquals(10300, mapper.getDvrTime(500));
		Assert.assertEquals(9900, mapper.getDvrTime(100));
		Assert.assertEquals(10000, mapper.getDvrTime());

		// after a reset the next packet time, whatever it is, continues the timeline
		mapper.resetNextDvrTime(12000);
		Assert.assertEquals(-1, mapper.getPacketTime());
		Assert.assertEquals(12000, mapper.getDvrTime(5));
		Assert.assertEquals(12040, mapper.getDvrTime(45));
	}
}
