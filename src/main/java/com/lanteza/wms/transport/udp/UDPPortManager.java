package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private Object lock = new Object();
	// every port held, and the first (RTP) port of each pair held
	private Set<Integer> ports = new HashSet<Integer>();
	private Set<Integer> pairs = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private int nextPort = -1;

	/**
	 * Every method here locks this object; hold it to make several calls one atomic step.
	 */
	public Object getLock()
	{
		return lock;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false when the address is already held.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// An explicit port must be 1 to 65534 so that port+1 exists. It may be odd and is not
			// marked auto-assigned; if it is taken, a port is chosen automatically.
			if (port > 0 && port < MAXPORT && !ports.contains(port) && !ports.contains(port + 1))
			{
				holdPair(port);
				return port;
			}
			return acquireUDPPortPair();
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Rounds down to even: 6971 gives {6970, 6971}, and 0 or 1 gives {-1, -1}.
		int basePort = port - (port % 2);
		if (basePort <= 0 || basePort + 1 > MAXPORT)
			return new int[]{-1, -1};
		return new int[]{basePort, basePort + 1};
	}

	// finds the next free even/odd port pair, starting after the last one handed out
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// Rounds the start up to even: 6971 gives 6972.
			int firstPort = datagramStartingPort + (datagramStartingPort % 2);
			// Restarts at the start port if it moved above the cursor or the cursor reached 65535.
			if (nextPort < firstPort || nextPort + 1 > MAXPORT)
				nextPort = firstPort;
			int port = nextPort;
			do
			{
				if (!ports.contains(port) && !ports.contains(port + 1))
				{
					holdPair(port);
					autoAssignedPorts.add(port);
					autoAssignedPorts.add(port + 1);
					nextPort = port + 2;
					return port;
				}
				port += 2;
				if (port + 1 > MAXPORT)
					port = firstPort;
			}
			while (port != nextPort);
			// Every pair from firstPort upward is taken.
			return -1;
		}
	}

	private void holdPair(int port)
	{
		pairs.add(port);
		ports.add(port);
		ports.add(port + 1);
	}

	// releasing the RTCP port of a pair on its own frees nothing
	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			if (pairs.remove(port))
			{
				ports.remove(port);
				ports.remove(port + 1);
			}
			if (autoAssignedPorts.remove(port))
				autoAssignedPorts.remove(port + 1);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
