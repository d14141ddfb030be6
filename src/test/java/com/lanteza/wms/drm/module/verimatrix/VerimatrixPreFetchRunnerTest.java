package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.vhost.ThreadPool;

import org.junit.Assert;
import org.junit.Test;

public class VerimatrixPreFetchRunnerTest
{
	// the runner's key requests need the module, whose constructor asks for a licence: the queue is tested up to them
	@Test
	public void preFetchQueuesEachMissingPositionOnceAndTouchesCachedOnes()
	{
		VerimatrixPreFetchRunner runner = new VerimatrixPreFetchRunner();
		runner.init(new ThreadPool(null, "prefetch"), null);

		VerimatrixResource cached = new VerimatrixResource(7, 3, "live");
		cached.lastAccessed = 1;
		runner.resourceList.put(cached.getPositionId(), cached);

		// A position already in the cache is only touched: its lastAccessed moves forward, and
		// nothing is queued or started.
		runner.preFetchKey(7, 3, "live");
		Assert.assertFalse(runner.isWorkWaiting());
		Assert.assertFalse(runner.isRunning());
		Assert.assertTrue(cached.lastAccessed > 1);

		// The same position, asked by numbers and then by resource, is queued once. (7, 4, "live")
		// has the id 7/live/4.
		runner.preFetchKey(7, 4, "live");
		runner.preFetchKey(new VerimatrixResource(7, 4, "live"));
		runner.preFetchKey(8, 4, "live");
		Assert.assertEquals(2, runner.fetchQueue.size());
		Assert.assertEquals("7/live/4", runner.fetchQueue.get(0).getPositionId());
		Assert.assertTrue(runner.isRunning());

		runner.clearCache();
		Assert.assertTrue(runner.resourceList.isEmpty());
	}
}
