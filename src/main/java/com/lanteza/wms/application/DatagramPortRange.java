package com.lanteza.wms.application;

/**
 * Inclusive range of datagram ports. The field defaults are always replaced by the constructor.
 */
public class DatagramPortRange
{
	private int portBegin = 0;
	private int portEnd = 65535;

	public DatagramPortRange(int portBegin, int portEnd)
	{
		// The bounds are ordered whatever the argument order, so (6000, 5000) gives 5000..6000.
		this.portBegin = Math.min(portBegin, portEnd);
		this.portEnd = Math.max(portBegin, portEnd);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both ends are included.
		return port >= portBegin && port <= portEnd;
	}
}
