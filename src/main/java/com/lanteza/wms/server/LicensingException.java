package com.lanteza.wms.server;

/**
 * Unchecked, so it propagates without needing throws clauses.
 */
public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
