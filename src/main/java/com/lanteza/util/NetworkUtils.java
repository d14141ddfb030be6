package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	/**
	 * Null, malformed or unresolvable addresses return false instead of throwing; a host name may
	 * trigger a name lookup.
	 */
	public static boolean isAddressMulticast(String address)
	{
		try
		{
			return address != null && InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
