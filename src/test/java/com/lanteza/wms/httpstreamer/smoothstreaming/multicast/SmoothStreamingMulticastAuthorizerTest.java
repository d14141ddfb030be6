package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Assert;
import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	// the listener port is taken, so no socket is made: the listener thread must not start without one
	@Test
	public void noListenerThreadWhenThePortIsBusy() throws Exception
	{
		DatagramSocket busy = new DatagramSocket(null);
		busy.setReuseAddress(false);
		busy.bind(new InetSocketAddress(SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("239.1.2.3");
		try
		{
			authorizer.init();
			Assert.assertFalse(authorizer.isAlive());
		}
		finally
		{
			authorizer.shutdown();
			busy.close();
		}
	}
}
