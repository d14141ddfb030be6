/*
 * Holds one parsed command-interface request: path, method, protocol string, content length,
 * headers, query parameters, body and the MINA session it arrived on. Headers and query parameters
 * each use two maps, one from the original name to the value and one from the lower-cased name to
 * the original name. That lets lookups ignore case while the names keep their spelling. Query
 * parameters exist only after decodeMessage has run on a path set with setPath.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = Base64.getChars("", 2*464/244);
	private int contentLength = 0;
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps each lower-cased header name to the spelling last stored in headerMap. Setting the same
	 * name in another case adds a second headerMap entry, and the index then points to the newest
	 * one.
	 */
	private Map<String, String> headerIndex = new HashMap<String, String>();
	private Map<String, String> queryMap = new HashMap<String, String>();
	private Map<String, String> queryIndex = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;
	
	public CommandInterfaceRequestMessage()
	{}
	
	/**
	 * Fills the query maps from the text after the first '?' in path; call it after setPath. A
	 * path without '?' adds nothing. Any exception thrown during parsing is swallowed, and entries
	 * copied before it are kept.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int pos = path.indexOf("?");
				if (pos >= 0)
				{
					// For a path such as /cmd?a=1 the text passed is a=1.
					Map<String, String> qMap = HTTPUtils.splitQueryStr(path.substring(pos+1));
					if (qMap != null)
					{
						Iterator<String> it = qMap.keySet().iterator();
						while(it.hasNext())
						{
							String key = it.next();
							queryMap.put(key, qMap.get(key));
							// Each key is indexed the same way as headers, so getQueryParam
							// ignores case.
							queryIndex.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}

    public void setHeader(String headerName, String headerValue)
    {
        headerMap.put(headerName, headerValue);
        headerIndex.put(headerName.toLowerCase(), headerName);
    }
	
    /**
     * Returns null when no header matches in any case; e.g. getHeader("content-type") finds a
     * header set as "Content-Type". A null name throws NullPointerException.
     */
    public String getHeader(String headerName)
    {
        String headerValue = null;
        String keyName = headerIndex.get(headerName.toLowerCase());
        if (keyName != null)
        	headerValue = headerMap.get(keyName);
        
        return headerValue;
    }

    /**
     * Ignores case like getHeader; returns null when the parameter is absent or decodeMessage has
     * not run.
     */
    public String getQueryParam(String key)
    {
    	String queryValue = null;
        String keyName = queryIndex.get(key.toLowerCase());
        if (keyName != null)
        	queryValue = queryMap.get(keyName);
        
        return queryValue;
    }
    
    /**
     * Returns a copy of the names, so changing the set does not affect the message.
     */
    public Set<String> getQueryNames()
    {
    	Set<String> nameSet = new HashSet<String>();
    	nameSet.addAll(queryMap.keySet());
    	return nameSet;
    }
    
    public Set<String> getHeaderNames()
    {
    	Set<String> nameSet = new HashSet<String>();
    	nameSet.addAll(headerMap.keySet());
    	return nameSet;
    }
    
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	/**
	 * Stored as given; nothing here checks it against the body length.
	 */
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map; entries put into it directly skip headerIndex, so getHeader will not
	 * find them.
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
	
	
	
}
