package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.IOException;

/**
 * Startup entry point. It records the server home directories and the vhosts config URL, then
 * starts the server.
 */
public class Bootstrap
{
	private static String[] serverHomes = new String[3];
	private static String configURL = null;
	private static String vhostsXMLURL = null;

	public static String getServerHome(int which)
	{
		return serverHomes[which];
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public static String getVHostsXMLURL()
	{
		return vhostsXMLURL;
	}

	public static void main(String[] args) throws IOException
	{
		// Without an argument, home is the parent of conf relative to the working directory. It is
		// made canonical so later paths do not depend on the working directory.
		String home = new File(args.length > 0 ? args[0] : "conf/..").getCanonicalPath();
		serverHomes[0] = home;
		serverHomes[1] = home;
		// Slots 0 and 1 both hold the home directory; slot 2 holds its conf subdirectory, which
		// also holds VHosts.xml.
		serverHomes[2] = new File(home, "conf").getPath();
		vhostsXMLURL = new File(serverHomes[2], "VHosts.xml").toURI().toString();
		Server.getInstance().startServer();
	}

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}
}
