package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaTest;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Assert;
import org.junit.Test;

public class UDPPortSharingManagerTest
{
	@Test
	public void portThatFailedToBindIsBoundForTheNextUser() throws Exception
	{
		ThreadPool threadPool = new ThreadPool(null, "udp");
		threadPool.init(2);
		UDPPortSharingManager manager = new UDPPortSharingManager();
		RTPContext rtpContext = RTPUDPTransportMinaTest.rtpContext(threadPool);
		UDPTransportShared first = new UDPTransportShared();
		first.setRTPContext(rtpContext);
		UDPTransportShared second = new UDPTransportShared();
		second.setRTPContext(rtpContext);

		// another socket holds the port while the first user binds it
		DatagramSocket holder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", holder.getLocalPort());
		manager.bind(first, address, new RTPPort(null, address.getPort(), null, -1, false), null, null);
		holder.close();
		manager.bind(second, address, new RTPPort(null, address.getPort(), null, -1, false), null, null);

		try
		{
			new DatagramSocket(address).close();
			Assert.fail("the port was not bound for the second user");
		}
		catch (BindException e)
		{
		}
		manager.unbind(first, address);
		manager.unbind(second, address);
		threadPool.terminate();
	}
}
