package com.lanteza.wms.application;

import com.lanteza.wms.vhost.VHost;

import org.junit.Assert;
import org.junit.Test;

public class DatagramPortRangeTest
{
	private static ApplicationInstance appInstance()
	{
		return (ApplicationInstance)new Application("rtp", new VHost("ports")).getAppInstance("_definst_");
	}

	@Test
	public void incomingPortsAreCheckedAgainstTheRanges()
	{
		ApplicationInstance appInstance = appInstance();
		// A new instance has no ranges, so every port is rejected.
		Assert.assertFalse(appInstance.isRTPIncomingDatagramPortValid(5000));

		// bounds given in either order
		appInstance.addRTPIncomingDatagramPortRange(6000, 5000);
		// Bounds are inclusive: 5000 and 6000 pass, 4999 and 6001 fail.
		Assert.assertTrue(appInstance.isRTPIncomingDatagramPortValid(5000));
		Assert.assertTrue(appInstance.isRTPIncomingDatagramPortValid(5500));
		Assert.assertTrue(appInstance.isRTPIncomingDatagramPortValid(6000));
		Assert.assertFalse(appInstance.isRTPIncomingDatagramPortValid(4999));
		Assert.assertFalse(appInstance.isRTPIncomingDatagramPortValid(6001));

		appInstance.addRTPIncomingDatagramPortRange(7000, 7000);
		Assert.assertTrue(appInstance.isRTPIncomingDatagramPortValid(7000));
		// Ranges add up. Adding 7000 keeps 5000..6000 valid, and ports between the two ranges stay
		// invalid.
		Assert.assertTrue(appInstance.isRTPIncomingDatagramPortValid(5000));
		Assert.assertFalse(appInstance.isRTPIncomingDatagramPortValid(6500));

		// A fresh instance, so the "all" setting is checked without the ranges above.
		ApplicationInstance all = appInstance();
		all.addRTPIncomingDatagramPortAll();
		Assert.assertTrue(all.isRTPIncomingDatagramPortValid(0));
		// "All" means 0 to 65535; values outside the port range still fail.
		Assert.assertTrue(all.isRTPIncomingDatagramPortValid(65535));
		Assert.assertFalse(all.isRTPIncomingDatagramPortValid(65536));
		Assert.assertFalse(all.isRTPIncomingDatagramPortValid(-1));
	}
}
