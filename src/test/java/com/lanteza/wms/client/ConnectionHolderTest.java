package com.lanteza.wms.client;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.vhost.VHost;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class ConnectionHolderTest
{
	private interface Check
	{
		boolean run() throws Exception;
	}

	// a licence check that throws (no key is held) or answers false has refused
	private static boolean passes(Check check)
	{
		try
		{
			return check.run();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	public void holderIsGrabbedOnceUntilReleased()
	{
		// grabConnection succeeds only on a free holder. releaseConnection frees it and returns
		// {was held, flag given at grab}, so a second release gives {false, false}.
		ConnectionHolder holder = new ConnectionHolder(null);
		Assert.assertTrue(holder.grabConnection(false));
		Assert.assertFalse(holder.grabConnection(true));
		Assert.assertArrayEquals(new boolean[] {true, false}, holder.releaseConnection());
		Assert.assertArrayEquals(new boolean[] {false, false}, holder.releaseConnection());
		Assert.assertTrue(holder.grabConnection(true));
		Assert.assertArrayEquals(new boolean[] {true, true}, holder.releaseConnection());

		// A licence holder is valid only while grabbed with true. Grabbing with false, or
		// releasing, leaves it invalid.
		LicenseHolder licence = new LicenseHolder();
		Assert.assertFalse(licence.isValid());
		licence.grabConnection(false);
		Assert.assertFalse(licence.isValid());
		licence.releaseConnection();
		licence.grabConnection(true);
		Assert.assertTrue(licence.isValid());
		licence.releaseConnection();
		Assert.assertFalse(licence.isValid());
	}

	@Test
	public void countersStayClosedWithoutALicence()
	{
		// The application instance's counter carries the validator chain; the bare
		// ConnectionCounter further down has none.
		ApplicationInstance appInstance = (ApplicationInstance)new Application("live", new VHost("holders")).getAppInstance("_definst_");
		final ConnectionCounter counter = appInstance.getConnectionCounter();
		final ConnectionHolder holder = new ConnectionHolder(null);
		// A one-element array lets the anonymous listener count its calls. It must stay 0, since
		// no refused action may reach a listener.
		final int[] told = new int[1];
		counter.addConnectionListener(new IConnectionNotify()
		{
			public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp)
			{
				told[0]++;
			}

			public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long stamp)
			{
				told[0]++;
			}

			public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean connected, Date time, long stamp)
			{
				told[0]++;
			}
		});

		// as ModuleConnect asks the application instance's counter: its validator chain refuses
		Assert.assertFalse(passes(() -> counter.validateNewConnection(holder, new byte[16])));
		// accepting, rejecting and disconnecting need the licence key as well: nothing is counted or told
		Assert.assertFalse(passes(() -> { counter.acceptConnection(holder, new byte[16]); return true; }));
		Assert.assertFalse(passes(() -> { counter.rejectConnection(new ConnectionHolder(null), 0, new byte[16]); return true; }));
		Assert.assertFalse(passes(() -> { counter.disconnect(holder, new byte[16]); return true; }));
		Assert.assertEquals(0, counter.getTotal());
		Assert.assertEquals(0, counter.getCurrent());
		Assert.assertEquals(0, told[0]);

		// without a validator the validation step lets a connection through; counting it still needs the key
		ConnectionCounter plain = new ConnectionCounter();
		Assert.assertTrue(plain.validateNewConnection(holder, new byte[16]));

		// The licence counter refuses both validation and rejection. The holder stays invalid and
		// the total stays 0.
		final LicenseCounter licenses = appInstance.getLicenseCounter(1);
		final LicenseHolder licence = new LicenseHolder();
		Assert.assertFalse(passes(() -> licenses.validateNewConnection(licence, new byte[16])));
		Assert.assertFalse(passes(() -> { licenses.rejectConnection(licence, 0, new byte[16]); return true; }));
		Assert.assertFalse(licence.isValid());
		Assert.assertEquals(0, licenses.getTotal());
	}
}
