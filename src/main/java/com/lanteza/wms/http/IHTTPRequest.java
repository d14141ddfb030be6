package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

/**
 * Read access to a parsed request: headers, query, parameters and raw bytes.
 */
public interface IHTTPRequest
{
	public String getHeader(String name);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	/**
	 * HTTPStreamManager calls this before reading posted parameters with getParameter.
	 */
	public void parseBodyForParams(boolean urlDecode);

	public int getServerPort();

	public String getRemoteAddr();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();
}
