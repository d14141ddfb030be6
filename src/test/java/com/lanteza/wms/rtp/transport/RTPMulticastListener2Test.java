package com.lanteza.wms.rtp.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class RTPMulticastListener2Test
{
	@Test
	public void datagramsReachTheHandlerOfTheBoundGroup() throws Exception
	{
		final CountDownLatch received = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress address, Object message)
			{
				received.countDown();
			}

			public void sessionOpened(IUDPTransportSession s)
			{
			}

			public void sessionClosed(IUDPTransportSession s)
			{
			}
		};

		int port = RTPUDPTransportTest.freePort();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.255.42.1", handler);
		listener.setDaemon(true);
		listener.start();
		// the listener's socket takes any datagram to its port, here one over loopback
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		sender.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, InetAddress.getLoopbackAddress(), port));
		sender.close();
		boolean handled = received.await(2, TimeUnit.SECONDS);
		listener.unbindAll();
		listener.quit();
		listener.join(1500);
		Assert.assertTrue(handled);
	}
}
