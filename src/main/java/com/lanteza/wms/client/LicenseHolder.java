package com.lanteza.wms.client;

public class LicenseHolder extends ConnectionHolder
{
	public LicenseHolder()
	{
		// A license holder never holds a client.
		super(null);
	}

	/**
	 * Valid only while grabbed with accept set to true.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
