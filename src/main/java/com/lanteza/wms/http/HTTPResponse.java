package com.lanteza.wms.http;

import java.io.OutputStream;

import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Forwards every call to the wrapped response message and keeps no state of its own.
 */
public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage = null;

	/**
	 * The message must not be null, because every method dereferences it without a check.
	 */
	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		responseMessage.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
}
