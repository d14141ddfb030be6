package com.lanteza.wms.server;

import com.lanteza.util.FasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * Response buffered in memory. Headers keep insertion order and are matched ignoring case.
 */
public class RtmpResponseMessage
{
	private String vhostName = null;
	private String protocolStr = null;
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private FasterByteArrayOutputStream body = new FasterByteArrayOutputStream();
	private int clientId = -1;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	/**
	 * Set by setResponseCode, setHeader and getOutputStream. removeHeader and clearBody leave it
	 * unchanged.
	 */
	private boolean responseValid = false;
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseValid = true;
	}

	/**
	 * Linear, case-insensitive scan that returns the stored spelling of the key.
	 */
	private String findHeader(String name)
	{
		for (String key : headers.keySet())
		{
			if (key.equalsIgnoreCase(name))
				return key;
		}
		return null;
	}

	public void setHeader(String name, String value)
	{
		String key = findHeader(name);
		// Removing the old key first lets the new spelling replace it. It also moves the header to
		// the end of the order.
		if (key != null)
			headers.remove(key);
		headers.put(name, value);
		responseValid = true;
	}

	public void removeHeader(String name)
	{
		String key = findHeader(name);
		if (key != null)
			headers.remove(key);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	/**
	 * Byte size of the encoded header, including the Content-Length line for the current body.
	 */
	public int getHeaderSize()
	{
		return RtmpResponseEncoder.outputHeader(this, null);
	}

	/**
	 * Asking for the stream marks the response valid even if nothing is written.
	 */
	public OutputStream getOutputStream()
	{
		responseValid = true;
		return body;
	}

	public int getContentLength()
	{
		return body.size();
	}

	public int getBodyLength()
	{
		return body.size();
	}

	public ByteBuffer getBody()
	{
		return ByteBuffer.wrap(body.toByteArray());
	}

	/**
	 * Empty for an empty body, so the encoder writes the header alone.
	 */
	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> bodyList = new ArrayList<ByteBuffer>();
		if (body.size() > 0)
			bodyList.add(getBody());
		return bodyList;
	}

	public void clearBody()
	{
		body.reset();
	}

	public boolean isResponseValid()
	{
		return responseValid;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public void addResponseListener(IResponseListener responseListener)
	{
		responseListeners.add(responseListener);
	}

	/**
	 * Listeners run in the order they were added, on the calling thread.
	 */
	public void notifyResponseStart()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : responseListeners)
			listener.onResponseWriteStop(this);
	}
}
