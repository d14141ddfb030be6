package com.lanteza.wms.server;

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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The server started by Bootstrap.main on a copy of conf/, with one vhost item known to it. VHosts.xml and the
 * vhost's host ports are read through hidden queries, so the vhost item and its host ports are supplied here.
 */
public class ServerTestEnv
{
	public final Server server = Server.getInstance();
	public final String vhostName;
	public final List<HostPort> hostPorts = new ArrayList<HostPort>();
	private final IVHostNotify addPorts;

	/**
	 * Copies the top level of ./conf into home/conf, starts the server on home, then registers one
	 * vhost item under vhostName. Subfolders of conf are not copied.
	 */
	public ServerTestEnv(File home, String vhostName) throws Exception
	{
		this.vhostName = vhostName;
		File conf = new File(home, "conf");
		conf.mkdirs();
		// new File("conf") is resolved against the working directory. If that folder is missing,
		// listFiles returns null and this loop throws NullPointerException.
		for (File f : new File("conf").listFiles())
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Host ports are copied into the named vhost only when it initializes. A port added to
		// hostPorts after that point never reaches the vhost.
		addPorts = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				if (vhost.getName().equals(ServerTestEnv.this.vhostName))
					for (HostPort hostPort : hostPorts)
						((VHost)vhost).getHostPortsList().add(hostPort);
			}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		// Registered before Bootstrap.main runs, so the listener is in place for vhosts
		// initialized during start-up.
		VHostSingleton.addVHostListener(addPorts);
		Bootstrap.main(new String[] {home.getPath()});

		// Put after start-up, so it replaces any item of the same name the server loaded itself.
		VHostItem item = new VHostItem();
		item.setName(vhostName);
		item.setConfigDir(home.getPath());
		server.getVHostList().getVHostMap().put(vhostName, item);
	}

	/**
	 * Port 0 lets the system pick a free port. The socket is closed on return, so another process
	 * may take the port before it is bound again.
	 */
	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public HostPort addHostPort() throws Exception
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(freePort());
		hostPorts.add(hostPort);
		return hostPort;
	}

	public void close()
	{
		server.stopServer();
		VHostSingleton.removeApplicationListener(addPorts);
		server.getVHostList().getVHostMap().remove(vhostName);
	}
}
