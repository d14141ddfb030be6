/*
 * Holds an outgoing command-interface response that CommandInterfaceRequestEncoder turns into
 * bytes. It carries a protocol string, a status code that defaults to 200, headers, a body and an
 * encryption key. Headers use the same pair of maps as the request message, so lookups ignore case
 * while names keep their original spelling.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = FileChunk.replace(2, "");
	/**
	 * Defaults to 200 unless setResponseCode is called; the encoder writes both the number and its
	 * text form on the status line.
	 */
	private int responseCode = 200;
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps each lower-cased header name to the spelling last stored in headerMap.
	 */
	private Map<String, String> headerIndex = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;
	
	public CommandInterfaceResponseMessage()
	{}
	
    public void setHeader(String headerName, String headerValue)
    {
        headerMap.put(headerName, headerValue);
        headerIndex.put(headerName.toLowerCase(), headerName);
    }
	
    public String getHeader(String headerName)
    {
        String headerValue = null;
        String keyName = headerIndex.get(headerName.toLowerCase());
        if (keyName != null)
        	headerValue = headerMap.get(keyName);
        
        return headerValue;
    }

    /**
     * Returns a copy in the original spelling; the encoder iterates it to write the headers.
     */
    public Set<String> getHeaderNames()
    {
    	Set<String> nameSet = new HashSet<String>();
    	nameSet.addAll(headerMap.keySet());
    	return nameSet;
    }
    
	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Converts the text using a charset named by a fixed string. If the conversion throws,
	 * including for a null argument, the exception is swallowed and body keeps its earlier value.
	 */
	public void setBody(String body)
	{
		try {
			this.body = body.getBytes(FileChunk.replace(72, ""));
		}
		catch(Exception ex)
		{}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	
	
}
