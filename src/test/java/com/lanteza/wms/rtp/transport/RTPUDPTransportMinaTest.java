package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RTPUDPTransportMinaTest
{
	// a context whose vhost hands out the given transport pool and a UDP transport manager
	public static RTPContext rtpContext(final ThreadPool threadPool)
	{
		final UDPTransportManager transportManager = new UDPTransportManager();
		IVHost vhost = (IVHost)Proxy.newProxyInstance(RTPUDPTransportMinaTest.class.getClassLoader(), new Class<?>[]{IVHost.class},
			(proxy, method, args) -> method.getName().equals("getTransportThreadPool") ? threadPool : method.getName().equals("getUDPTransportManager") ? transportManager : null);
		transportManager.init(vhost);
		return new RTPContext(vhost);
	}

	private ThreadPool threadPool = null;
	private RTPUDPTransportMina transport = null;

	@Before
	public void setUp()
	{
		threadPool = new ThreadPool(null, "udp");
		threadPool.init(2);
		transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext(threadPool));
	}

	@After
	public void tearDown()
	{
		transport.unbindAll();
		threadPool.terminate();
	}

	@Test
	public void failedBindIsNoBoundAddressAndFreesTheAddress() throws Exception
	{
		// another socket holds the port, so the acceptor cannot bind it
		DatagramSocket holder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = holder.getLocalPort();
		Assert.assertNull(transport.bind(null, null, "127.0.0.1", port, null, -1, 1));
		holder.close();

		InetSocketAddress bound = transport.bind(null, null, "127.0.0.1", port, null, -1, 1);
		Assert.assertEquals(new InetSocketAddress("127.0.0.1", port), bound);
	}

	@Test
	public void connectThatThrowsIsNoBoundAddressAndFreesTheAddress() throws Exception
	{
		DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();

		// an outgoing bind with no remote port: the connector refuses it
		Assert.assertNull(transport.bind(null, null, "127.0.0.1", port, null, -1, 2));
		Assert.assertEquals(new InetSocketAddress("127.0.0.1", port), transport.bind(null, null, "127.0.0.1", port, null, -1, 1));
	}

	@Test
	public void connectWhoseLocalPortIsHeldIsNoBoundAddress() throws Exception
	{
		// another socket holds the local port, so the connector's channel cannot bind it
		DatagramSocket holder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = holder.getLocalPort();
		Assert.assertNull(transport.bind(null, null, "127.0.0.1", port, "127.0.0.1", 9, 2));
		holder.close();
		Assert.assertEquals(new InetSocketAddress("127.0.0.1", port), transport.bind(null, null, "127.0.0.1", port, "127.0.0.1", 9, 2));
	}
}
