package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class DvrPacketHolderTest
{
	@Test
	public void firstAndLastPacketOfNestedGroups()
	{
		// a group whose first child is itself a group of four packets
		DvrPacketHolder first = DvrTestEnv.holder(8, 1000, 4, 500, 5000);
		DvrPacketHolder second = DvrTestEnv.holder(8, 3000, 4, 500, 7000);
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(first);
		group.addHolder(second);

		Assert.assertSame(first.getHolders().get(0).getPacket(), DvrPacketHolder.getFirstPacket(group));
		Assert.assertSame(second.getHolders().get(3).getPacket(), DvrPacketHolder.getLastPacket(group));
	}
}
