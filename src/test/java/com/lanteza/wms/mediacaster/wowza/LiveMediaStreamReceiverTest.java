package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void failedReconnectLetsLaterReconnectsStart()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance(env.appInstance);
		// started, then disconnected before the worker ran: the URL list is gone
		receiver.isReconnectorRunning = true;
		receiver.new Reconnector(receiver).run();

		Assert.assertFalse(receiver.isReconnectorRunning());
	}
}
