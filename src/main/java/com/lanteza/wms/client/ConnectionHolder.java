package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	protected boolean grabbed = false;
	protected boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Only the first grab succeeds until the holder is released. It records whether the connection
	 * was accepted.
	 */
	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		// Returns the state from before the reset, as {grabbed, accepted}.
		boolean[] wasAccepted = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return wasAccepted;
	}
}
