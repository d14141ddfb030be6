package com.lanteza.wms.server;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.PooledByteBufferAllocator;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Any exception from the check counts as refused.
	 */
	private static boolean granted(Callable<Boolean> check)
	{
		try
		{
			return check.call();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static boolean accepts(HostPort hostPort) throws Exception
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", hostPort.getPort()), 2000);
			return true;
		}
		catch (ConnectException e)
		{
			return false;
		}
	}

	// the acceptor closes its socket when its selector next wakes, just after unbindAll returns
	private static boolean closes(HostPort hostPort) throws Exception
	{
		// Up to 2 s (100 × 20 ms).
		for (int i = 0; i < 100; i++)
		{
			if (!accepts(hostPort))
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void licencePartsRefuse()
	{
		final Server server = Server.getInstance();
		// None of these inputs is a valid licence. Each part must refuse, or throw, which granted
		// counts as a refusal.
		Assert.assertNull(Server.fS(new byte[] {1, 2, 3, 4}, "key"));
		Assert.assertFalse(Server.decodeSS("0123-4567-89AB-CDEF"));
		Assert.assertFalse(granted(() -> server.getConnectionValidator().validateConnection(new ConnectionCounter(), new ConnectionHolder(null), new byte[16])));
		Assert.assertFalse(granted(() -> server.getLicenseValidator().validateLicense(new LicenseCounter(1), new LicenseHolder(), new byte[16])));
	}

	@Test
	public void vhostStartsBindsItsHostPortsAndStops() throws Exception
	{
		ServerTestEnv env = new ServerTestEnv(tmp.getRoot(), "controltest");
		Server server = env.server;
		try
		{
			HostPort first = env.addHostPort();
			HostPort second = env.addHostPort();
			HostPort ssl = env.addHostPort();
			// An SSL host port with an empty config does not bind, so only the two plain ports get
			// acceptors.
			ssl.setSSLConfig(new HostPortSSLConfig());

			// An unknown vhost name starts nothing and leaves the known vhost stopped.
			server.startVHost("nosuchvhost");
			Assert.assertFalse(server.isVHostRunning("nosuchvhost"));
			Assert.assertFalse(server.isVHostRunning("controltest"));

			server.startVHost("controltest");
			Assert.assertTrue(server.isVHostRunning("controltest"));
			VHost vhost = (VHost)VHostSingleton.getInstance("controltest");
			Assert.assertTrue(accepts(first));
			Assert.assertTrue(accepts(second));
			Assert.assertFalse(accepts(ssl));
			Assert.assertEquals(2, vhost.getAcceptors().size());

			// a running vhost is left as it is
			server.startVHost("controltest");
			Assert.assertSame(vhost, VHostSingleton.getInstance("controltest"));
			Assert.assertEquals(2, vhost.getAcceptors().size());

			server.stopVHost("controltest");
			Assert.assertFalse(server.isVHostRunning("controltest"));
			Assert.assertTrue(closes(first));
			// Stopping the vhost drops all of its acceptors.
			Assert.assertEquals(0, vhost.getAcceptors().size());

			server.startVHost("controltest");
			Assert.assertTrue(server.isVHostRunning("controltest"));
			// A restart makes a new VHost instance, and its host ports bind again.
			Assert.assertNotSame(vhost, VHostSingleton.getInstance("controltest"));
			Assert.assertTrue(accepts(second));
		}
		finally
		{
			env.close();
		}
		Assert.assertFalse(server.isVHostRunning("controltest"));
	}

	@Test
	public void stopServerTwiceThenStartAgain() throws Exception
	{
		// The counter lives in an array so the anonymous listener can change it. The listener
		// stays on the singleton for the rest of the JVM.
		final int[] stops = new int[1];
		Server.getInstance().addServerListener(new IServerNotify()
		{
			public void onServerCreate(IServer server) {}
			public void onServerInit(IServer server) {}
			public void onServerShutdownStart(IServer server) {}
			public void onServerShutdownComplete(IServer server)
			{
				stops[0]++;
			}
		});
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

		ServerTestEnv env = new ServerTestEnv(tmp.newFolder("first"), "stoptest");
		env.close();
		// A second stopServer after close must not count another shutdown: the count stays 1.
		env.server.stopServer();
		Assert.assertEquals(1, stops[0]);

		// The server starts again after a stop and counts a second shutdown when closed.
		env = new ServerTestEnv(tmp.newFolder("second"), "stoptest");
		HostPort hostPort = env.addHostPort();
		env.server.startVHost("stoptest");
		Assert.assertTrue(accepts(hostPort));
		env.close();
		Assert.assertEquals(2, stops[0]);
		Assert.assertTrue(closes(hostPort));
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (before.contains(t) || t.isDaemon())
				continue;
			t.join(10000);
			Assert.assertFalse("thread left running: " + t, t.isAlive());
		}
	}

	@Test
	public void hostPortProvidersAreBoundWithTheVHost() throws Exception
	{
		// the vhost's authentication methods are read through hidden queries: the test supplies a basic one
		IVHostNotify addBasic = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				// Every vhost init adds "testbasic" until the listener is removed in finally.
				vhost.getAuthenticationList().put("testbasic", new AuthenticationItem("testbasic", AuthenticateBasic.class.getName()));
			}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		VHostSingleton.addVHostListener(addBasic);
		ServerTestEnv env = new ServerTestEnv(tmp.getRoot(), "providertest");
		try
		{
			HostPort hostPort = env.addHostPort();
			HTTPServerVersion provider = new HTTPServerVersion();
			provider.setAuthenticationMethod("testbasic");
			provider.init();
			hostPort.addHttpProvider(provider);
			env.server.startVHost("providertest");

			// a request without credentials, as ServerHandler dispatches it
			byte[] header = "GET /version HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
			RtmpRequestMessage req = new RtmpRequestMessage();
			req.setBody(ByteBuffer.wrap(header));
			req.setHeaderLength(header.length);
			req.setHostPort(hostPort);
			req.setVHost(VHostSingleton.getInstance("providertest"));
			req.setPath("version");
			RtmpResponseMessage resp = new RtmpResponseMessage("providertest");
			HTTPRequestAdapter.service(req, resp);
			// Without credentials, basic authentication answers 401.
			Assert.assertEquals(401, resp.getResponseCode());
		}
		finally
		{
			env.close();
			VHostSingleton.removeApplicationListener(addBasic);
		}
	}

	@Test
	public void datagramsAreReadFromHeapBuffersAfterTheStart() throws Exception
	{
		// mina's own defaults, whatever an earlier test in this JVM left
		ByteBuffer.setUseDirectBuffers(true);
		ByteBuffer.setAllocator(new PooledByteBufferAllocator());
		ServerTestEnv env = new ServerTestEnv(tmp.getRoot(), "udptest");
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		try
		{
			env.server.startVHost("udptest");
			transport.setRTPContext(((VHost)VHostSingleton.getInstance("udptest")).getRTPContext());
			final AtomicInteger taken = new AtomicInteger();
			int port = ServerTestEnv.freePort();
			RTPPort rtpPort = new RTPPort("127.0.0.1", port, "127.0.0.1", -1, false);
			rtpPort.setHandler((address, buffer, offset, length) -> taken.incrementAndGet());
			// Datagrams are sent to the address the transport reports as bound.
			InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), rtpPort, "127.0.0.1", port, null, -1, 1);
			try (DatagramSocket client = new DatagramSocket())
			{
				for (int i = 0; i < 12; i++)
					client.send(new DatagramPacket(new byte[] {(byte)0x80, 96, 0, (byte)i}, 4, bound));
			}
			// Waits up to 2 s for all 12 to reach the handler.
			for (int i = 0; i < 100 && taken.get() < 12; i++)
				Thread.sleep(20);
			Assert.assertEquals(12, taken.get());
		}
		finally
		{
			// In finally, so the datagram port is unbound even when an assert fails.
			transport.unbindAll();
			env.close();
		}
	}
}
