/*
 * Fetches one DVR chunk over HTTP. init builds the full URL, splits it into host, port and path
 * with the query, creates an HTTPDvrByteReader, and fills status, length and last-modified time
 * from a HEAD request. open checks those values and throws before marking the reader open. read
 * issues a GET and copies only the body bytes out of the response buffer. exists, length and
 * lastModified report the HEAD results.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader 
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;

	private HTTPDvrByteReader byteReader = null;
	
	/**
	 * Port 80 is kept when the URL gives no port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean opened = false;
	/**
	 * If the HEAD call fails, status stays 200 and length stays -1. exists() then still returns
	 * true, but open() fails on the length check.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{
	}
	
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
		{
			// When a base is given, the full URL is the base followed by url; otherwise url is
			// used as given.
			this.url = this.baseUrl + "" + url;
		}
		
		try
		{
    		URL parsedUrl = new URL(this.url);
    		host = parsedUrl.getHost();
    		if (parsedUrl.getPort() != -1)
    			port = parsedUrl.getPort();
    		path = parsedUrl.getPath();
    		
    		if (parsedUrl.getQuery() != null)
    			path += "" + parsedUrl.getQuery();
    		
	    	byteReader = new HTTPDvrByteReader(host, port);
	    	
			if (byteReader != null)
			{
				// The HEAD values are read by the HTTPByteReader index constants into the three
				// fields.
				long headInfo[] = byteReader.head(path);
				if (headInfo != null)
				{
					statusCode = headInfo[HTTPByteReader.HEADINDEX_STATUS];
					contentLength = headInfo[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
					lastModifiedTime = headInfo[HTTPByteReader.HEADINDEX_LASTMODIFIED];
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(11 * 23, "") + e.toString());
		}
	}
	
	public void open() throws IOException
	{
		// A null reader means init failed before it was created, or init was never called.
		if (byteReader == null)
		{
			throw new IOException(FileChunk.replace(473 / 73, "") + url);			
		}
		
		if (statusCode == 404)
		{
			throw new IOException(Base64.getChars("", 317 / 70) + url);
		}
		
		if (statusCode < 200 || statusCode >= 300)
		{
			throw new IOException(Base64.getChars("", 74 - 35) + statusCode + Base64.getChars("", 41 * 35) + url);			
		}
		
		// A reply with zero or unknown length is refused, even when its status is 2xx.
		if (contentLength <= 0)
		{
			throw new IOException(FileChunk.replace(53 * 41, "") + contentLength + FileChunk.replace(1614 / 234, "") + url);			
		}
		
		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}
	
	public void close() throws IOException
	{
		opened = false;
    	if (byteReader != null)
    		byteReader.close();
	}
	
	
	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified()
	{
		return (lastModifiedTime);
	}
	
	public long length()
	{
		return (contentLength);
	}
	
	public byte[] read()
	{
		byte resultData[] = null;
		
		if (byteReader != null)
		{
			// read does not check isOpen(); it issues a fresh GET through the reader each time.
			HTTPByteReaderResult data = byteReader.readDirect(path);
			if (data != null && data.buffer != null && data.contentLength > 0)
			{
				resultData = new byte[(int)data.contentLength];
				// The body starts after headerLength bytes of header. For example, a 200-byte
				// header and a 5000-byte body copy buffer bytes 200 through 5199.
				System.arraycopy(data.buffer, (int)data.headerLength, resultData, 0, (int)data.contentLength);
			}
		}

		return (resultData);
	}	
	
}
