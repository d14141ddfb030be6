package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DvrStreamManagerBaseTest
{
	@Test
	public void repeaterHoldersStopGrowingUnderLongRunningHeartbeats()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		int count = DvrStreamManagerBase.MAXREPEATERHOLDERS + 500;
		for (int i = 0; i < count; i++)
			manager.addRepeaterHeartBeatItem();

		List<DvrRepeaterHolder> all = new ArrayList<DvrRepeaterHolder>();
		manager.getRepeaterItemsDvr(all, -1);
		Assert.assertEquals(DvrStreamManagerBase.MAXREPEATERHOLDERS, all.size());

		// a repeater that has all but the newest holder still gets that one
		List<DvrRepeaterHolder> next = new ArrayList<DvrRepeaterHolder>();
		manager.getRepeaterItemsDvr(next, count - 1);
		Assert.assertEquals(1, next.size());
		Assert.assertEquals(count - 1, next.get(0).getSequence());
	}
}
