package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int id;

	public NetConnectionID(int start)
	{
		this.id = start;
	}

	/**
	 * Returns the current value, then increments; safe to share across threads.
	 */
	public synchronized int incNetConnectionID()
	{
		return id++;
	}
}
