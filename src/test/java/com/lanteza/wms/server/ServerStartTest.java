package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerStartTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsBindsAndStops() throws Exception
	{
		File conf = tmp.newFolder("conf");
		// The conf files are copied from the working directory, so the test has to run from the
		// project root.
		for (File f : new File("conf").listFiles())
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		int port;
		// Port 0 lets the system pick a free port, which is closed again before the vhost binds
		// it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// VHosts.xml and the vhost's host ports are read through hidden queries: the test supplies them
		final HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		IVHostNotify addPort = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				if (vhost.getName().equals("starttest"))
					((VHost)vhost).getHostPortsList().add(hostPort);
			}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};

		// Threads alive before the start. After stopServer, every new non-daemon thread must have
		// ended.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Server server = Server.getInstance();
		VHostSingleton.addVHostListener(addPort);
		try
		{
			// The config root is the only argument; both thread pools must exist once main
			// returns.
			Bootstrap.main(new String[] {tmp.getRoot().getPath()});
			assertNotNull(server.getHandlerThreadPool());
			assertNotNull(server.getTransportThreadPool());

			VHostItem item = new VHostItem();
			item.setName("starttest");
			item.setConfigDir(tmp.getRoot().getPath());
			// The vhost goes straight into the map, with the temp root as its config dir.
			server.getVHostList().getVHostMap().put("starttest", item);
			server.startVHost("starttest");
			assertTrue(server.isVHostRunning("starttest"));
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
				assertTrue(socket.isConnected());
			}
		}
		finally
		{
			server.stopServer();
			// The listener is taken off so that later vhosts in this JVM don't get this port.
			VHostSingleton.removeApplicationListener(addPort);
		}
		assertFalse(server.isVHostRunning("starttest"));

		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (before.contains(t) || t.isDaemon())
				continue;
			// Each leftover thread gets up to 10 s to end.
			t.join(10000);
			assertFalse("thread left running: " + t, t.isAlive());
		}
	}
}
