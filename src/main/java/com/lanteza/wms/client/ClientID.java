package com.lanteza.wms.client;

/**
 * Wraps the int id given at construction. The default of 0 is always overwritten by the
 * constructor.
 */
public class ClientID
{
	private int firstId = 0;

	public ClientID(int firstId)
	{
		this.firstId = firstId;
	}
}
