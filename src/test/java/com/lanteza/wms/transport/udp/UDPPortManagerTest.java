package com.lanteza.wms.transport.udp;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UDPPortManagerTest
{
	UDPPortManager portManager = new UDPPortManager();

	@Before
	public void setUp()
	{
		portManager.setDatagramStaringPort(7001);
	}

	@Test
	public void pairsAreEvenAndNeverShared()
	{
		int first = portManager.acquireUDPPortPair();
		int second = portManager.acquireUDPPortPair();
		Assert.assertEquals(7002, first);
		Assert.assertEquals(7004, second);
		Assert.assertTrue(portManager.isPortAutoAssigned(7003));

		portManager.releaseUDPPortPair(first);
		Assert.assertFalse(portManager.isPortAutoAssigned(7003));
	}

	@Test
	public void searchWrapsToAReleasedPairAndEndsWhenAllAreHeld()
	{
		portManager.setDatagramStaringPort(UDPPortManager.MAXPORT - 4);
		Assert.assertEquals(65532, portManager.acquireUDPPortPair());
		Assert.assertEquals(65534, portManager.acquireUDPPortPair());
		Assert.assertEquals(-1, portManager.acquireUDPPortPair());
		portManager.releaseUDPPortPair(65532);
		Assert.assertEquals(65532, portManager.acquireUDPPortPair());
	}

	@Test
	public void requestedPortHoldsItsRTCPPortToo()
	{
		// a track asking for 7003 uses 7003 for RTP and 7004 for RTCP
		Assert.assertEquals(7003, portManager.acquireUDPPortPair(7003));
		Assert.assertEquals(7006, portManager.acquireUDPPortPair());
		Assert.assertNotEquals(7004, portManager.acquireUDPPortPair(7004));
		Assert.assertNotEquals(7003, portManager.acquireUDPPortPair(7003));

		// the track releases RTP and RTCP port one by one, which frees the pair and nothing else
		portManager.releaseUDPPortPair(7003);
		portManager.releaseUDPPortPair(7004);
		Assert.assertEquals(7003, portManager.acquireUDPPortPair(7003));
	}
}
