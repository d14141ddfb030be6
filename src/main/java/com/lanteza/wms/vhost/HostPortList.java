package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe list of host ports. Readers always get a snapshot copy, never the live list.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		// The copy lets callers iterate without holding this lock while other threads keep adding
		// ports.
		return new ArrayList<HostPort>(hostPorts);
	}
}
