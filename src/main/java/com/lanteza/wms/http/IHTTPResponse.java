package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * Headers, status code and body stream of the reply being built.
 */
public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void removeHeader(String name);

	public void setResponseCode(int responseCode);

	public OutputStream getOutputStream();

	public int getHeaderSize();
}
