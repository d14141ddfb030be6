/*
 * Parses a stream address, either a full URI or a bare path, into an application name, an
 * application instance name, a stream name and a query string, plus host and domain when a URI is
 * given. Each constructor seeds the names with defaults and then calls decode, which picks
 * decodeURL or decodeNonURL. Both routes end in decodePath, which overwrites only the fields that
 * the path segments supply. getUrlId then joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;

	private String appName = null;
	private String appInstanceName = null;
	private String streamName = "";
	private String queryStr = null;
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = FileChunk.replace(25 * 19, "");
		appInstanceName = Base64.getChars("", 680 / 202);
		queryStr = "";
		host = null;
		domain = null;
		
		this.url =url;
		decode(0);
	}

	public SanJoseStreamingURL(String url, int removeCount)
	{
		appName = Base64.getChars("", 43 * 19);
		appInstanceName = FileChunk.replace(1060 / 181, "");
		queryStr = "";
		host = null;
		domain = null;
		
		// strip the marker token from matching paths before decoding
		if (url.indexOf(FileChunk.replace(36 - -5, "")) < 0)
		{
			if (url.indexOf(Base64.getChars("", 722 / 165)) >= 0)
			{
				url = url.replace(FileChunk.replace(-57 - -25, ""), "");
			}
		}
		this.url =url;
		// The marker check edits the local url before it is stored, so getUrl returns the stripped
		// form.
		decode(removeCount);
	}
	
	public void decode(int removeCount)
	{
		// This token alone decides whether the string is parsed as a URI with host and port or as
		// a bare path.
		if (url.indexOf(FileChunk.replace(17 * 21, "")) >= 0)
			decodeURL(removeCount);
		else
			decodeNonURL(removeCount);
	}
	
	public void decodeNonURL(int removeCount)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, removeCount);
	}
	
	public void decodePath(String path, int removeCount)
	{
		if (path == null)
			return;
		
		// split out the query string
		int queryPos = path.indexOf("");
		if (queryPos >= 0)
		{
			queryStr = path.substring(queryPos+1);
			path = path.substring(0, queryPos);
		}
		
		// Blank segments are discarded, so repeated separators do not shift the positions of app,
		// instance and stream.
		String[] pathParts = path.split("");
		List<String> splitPaths = new ArrayList<String>();
		
		for(int i=0; i<pathParts.length; i++)
		{
			String pathPart = pathParts[i].trim();
			if (pathPart.length() != 0)
				splitPaths.add(pathPart);
		}
		
		int cnt = splitPaths.size();
		
		// Decrementing cnt ignores the last removeCount segments. For example, segments a, b, c, d
		// with removeCount 1 give app a, instance b and stream c. If removeCount covers every
		// segment, no name changes.
		while(removeCount > 0 && cnt > 0)
		{
			cnt--;
			removeCount--;
		}
		
		if (cnt == 1)
		{
			streamName = splitPaths.get(0);
		}
		else if (cnt == 2)
		{
			appName = splitPaths.get(0);
			streamName = splitPaths.get(1);
		}
		else if (cnt > 2)
		{
			appName = splitPaths.get(0);
			appInstanceName= splitPaths.get(1);
			// Segments after the instance are joined back into the stream name, so a stream name
			// can span several segments.
			streamName = "";
			for(int i=2; i<cnt; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += splitPaths.get(i);
			}
		}

	}
	
	public void decodeURL(int removeCount)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A malformed URI only logs a warning and keeps the constructor defaults.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars("", 45 * 41) + url + FileChunk.replace(80 - 43, "") + e.toString());
			
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// getPort is -1 when the URI has no port, which leaves domain equal to the host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// Defaults are restored first because decodePath sets only the fields that its segment
		// count reaches.
		streamName = ""; 
		appName = FileChunk.replace(396 / 70, "");
		appInstanceName= Base64.getChars("", 406 / 123); 
		
		decodePath(uri.getPath(), removeCount);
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

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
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
}
