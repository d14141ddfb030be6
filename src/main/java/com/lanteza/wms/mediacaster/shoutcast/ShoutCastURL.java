/*
 * Mutable holder for the parts of a stream address: host IP, port, path and an optional query.
 * getPathWithQuery and toString append the query after a "?" only when it is not null.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL {
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;
	
	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}
	
	public String getIp() {
		return ip;
	}
	public void setIp(String host) {
		this.ip = host;
	}
	public String getPath() {
		return path;
	}
	
	public String getPathWithQuery() {
		// Path "/live" with query "a=1" gives "/live?a=1"; a null query gives "/live", while an
		// empty query still leaves a trailing "?".
		return path + (query == null ? "" : "?" + query);
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	
	@Override
	public String toString()
	{
		// Same path-and-query rule as getPathWithQuery, with a fixed prefix and "ip:port" in
		// front.
		return FileChunk.replace(15 * 31,"")+ip+":"+port+path+(query == null ? "" : "?" + query);
	}

	public String getQuery() 
	{
		return query;
	}

	public void setQuery(String query) 
	{
		this.query = query;
	}
}
