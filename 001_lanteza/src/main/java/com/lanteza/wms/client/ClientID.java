package com.lanteza.wms.client;

public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int getNextId()
	{
		return nextId++;
	}
}
