package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private Client client;
	private int version = 0;

	public SharedObjectClient(IClient client)
	{
		// The cast means any IClient that is not a Client throws ClassCastException here.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
