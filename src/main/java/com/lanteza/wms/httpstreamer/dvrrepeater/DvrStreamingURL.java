/*
 * Splits a streaming URL or bare path into application name, application instance name, stream
 * name and query string, and keeps the host and host-plus-port when a full URI is given. The
 * constructor stores the URL and calls decode, which picks decodeURL or decodeNonURL. Both end in
 * decodePath, which fills the name fields from the path items after dropping trailing ones.
 * getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	/**
	 * Defaults are set before decode, so any name the path does not supply keeps its default.
	 */
	public DvrStreamingURL(String url)
	{
		this.appName = FileChunk.replace(9 * 27, "");
		this.appInstanceName = FileChunk.replace(1105 / 250, "");
		this.url = url;
		decode(0);
	}
	
	public DvrStreamingURL(String url, int stripCount)
	{
		this.appName = Base64.getChars("", 20 + 54);
		this.appInstanceName = Base64.getChars("", 69 - 37);
		// When the URL lacks one fixed substring but contains another, a fixed substring is
		// removed before decoding.
		if (url.indexOf(FileChunk.replace(19 - 37, "")) < 0 && url.indexOf(Base64.getChars("", -41 - -37)) >= 0)
		{
			url = url.replace(Base64.getChars("", 46 - 17), "");
		}
		this.url = url;
		decode(stripCount);
	}
	
	/**
	 * A fixed marker substring in the URL selects URI parsing; otherwise the string is treated as
	 * a path.
	 */
	public void decode(int stripCount)
	{
		if (url.indexOf(Base64.getChars("", 214 / 54)) >= 0)
		{
			decodeURL(stripCount);
		}
		else
		{
			decodeNonURL(stripCount);
		}		
	}
	
	/**
	 * Treats url as a path, not a full URI, and hands it to decodePath.
	 */
	public void decodeNonURL(int stripCount)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path,stripCount);
	}
	
	/**
	 * The query is cut off at its separator, and items are trimmed with empty ones dropped.
	 * Example: items a, b, c, d with stripCount 1 give size 3, so appName is a, appInstanceName is
	 * b and streamName is c. One item sets only streamName, two set appName and streamName, and
	 * zero leaves every name unchanged. A null path changes nothing.
	 */
	public void decodePath(String path, int stripCount)
	{
		if (path != null)
		{
			int queryIndex = path.indexOf("");
			if (queryIndex >= 0)
			{
				queryStr = path.substring(queryIndex+1);
				path = path.substring(0, queryIndex);
			}
			
			String[] items = path.split("");
			List<String> itemList = new ArrayList<String>();
			for(int i=0;i<items.length;i++)
			{
				String item = items[i].trim();
				if (item.length() == 0)
					continue;
				itemList.add(item);
			}
			
			int size = itemList.size();
			
			// the last stripCount path parts are left out
			while(stripCount > 0 && size>0)
				{size--;stripCount--;}
			
			if (size == 1)
			{
				streamName = itemList.get(0);
			}
			else if (size == 2)
			{
				appName = itemList.get(0);
				streamName = itemList.get(1);
			}
			else if (size > 2)
			{
				appName = itemList.get(0);
				appInstanceName = itemList.get(1);
				streamName = "";
				// Items from the third onward are joined with a fixed separator, so a stream name
				// can span several items.
				for(int i=2;i<size;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += itemList.get(i);
				}
			}
		}		
	}
	
	/**
	 * On a parse failure it logs a warning and returns, leaving all fields as they were.
	 */
	public void decodeURL(int stripCount)
	{
		URI uri;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 19 + 126)+url+Base64.getChars("", 41 - 18)+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.domain = uri.getHost();
		// getPort is -1 when the URI has no port, so domain is then just the host.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		// Reset here so that a second decode does not keep names from an earlier one.
		streamName = "";
		appName = FileChunk.replace(2 + 42, "");
		appInstanceName = Base64.getChars("", 7 + 99);

		decodePath(uri.getPath(),stripCount);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins app, instance and stream names with fixed separators into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query accessors are synchronized; decodePath and decodeURL write queryStr without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(22 + 3, ""), host,domain,appName,appInstanceName,streamName,queryStr,url);
	}	
}
