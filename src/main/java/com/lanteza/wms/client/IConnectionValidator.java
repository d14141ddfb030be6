package com.lanteza.wms.client;

public interface IConnectionValidator
{
	/**
	 * Decides whether the held connection passes validation for the given counter.
	 */
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] tmp);
}
