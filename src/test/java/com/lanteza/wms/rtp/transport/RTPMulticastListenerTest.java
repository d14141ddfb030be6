package com.lanteza.wms.rtp.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class RTPMulticastListenerTest
{
	@Test
	public void sendOnlyListenerEndsAndClosesItsSocketAfterUnbind() throws Exception
	{
		// The listener sends to this port on loopback; the timeout keeps a lost datagram from
		// hanging the test.
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		receiver.setSoTimeout(2000);
		final IUDPTransportSession[] session = new IUDPTransportSession[1];
		final CountDownLatch opened = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress address, Object message)
			{
			}

			public void sessionOpened(IUDPTransportSession s)
			{
				session[0] = s;
				opened.countDown();
			}

			public void sessionClosed(IUDPTransportSession s)
			{
			}
		};

		// as RTPMulticastTransport.bind starts a send-only (2) listener
		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "127.0.0.1", receiver.getLocalPort(), 2);
		listener.setDaemon(true);
		listener.start();
		// The session only exists once the listener thread has opened its socket.
		Assert.assertTrue(opened.await(2, TimeUnit.SECONDS));
		session[0].write(new byte[]{1, 2, 3}, 0, 3, null);
		DatagramPacket packet = new DatagramPacket(new byte[16], 16);
		receiver.receive(packet);
		receiver.close();

		listener.unbind();
		listener.join(1500);
		Assert.assertFalse(listener.isAlive());
		// This bind fails while the listener's socket, the sender port of the received datagram,
		// is still open.
		new DatagramSocket(packet.getPort()).close();
	}
}
