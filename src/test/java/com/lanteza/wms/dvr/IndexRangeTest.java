package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class IndexRangeTest
{
	@Test
	public void intersectionOfRanges()
	{
		IndexRange overlap = IndexRange.intersection(new IndexRange(2, 8), new IndexRange(5, 12));
		Assert.assertEquals(5, overlap.getStartIndex());
		Assert.assertEquals(8, overlap.getEndIndex());

		// ranges that don't overlap have an empty intersection
		IndexRange apart = IndexRange.intersection(new IndexRange(2, 4), new IndexRange(7, 9));
		Assert.assertTrue(apart.isEmpty());
		Assert.assertFalse(apart.isInRange(7));
	}
}
