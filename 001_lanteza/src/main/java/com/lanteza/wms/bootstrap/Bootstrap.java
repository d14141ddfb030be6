package com.lanteza.wms.bootstrap;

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

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}
}
