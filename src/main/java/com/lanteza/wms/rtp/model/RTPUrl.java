/*
 * Parses a request address into application name, application instance name, stream name, query
 * string and host. decode uses URI parsing for full URLs and plain path parsing for anything else.
 * Both routes feed decodePath, which maps path pieces onto the names, and decodeFields then
 * URL-decodes those names. Names not found in the path keep the defaults the constructor set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public RTPUrl(String url)
	{
		appName = FileChunk.replace(61 * 23, "");
		appInstanceName = FileChunk.replace(94 - 78, "");
		queryStr = "";
		host = null;
		this.url = url;

		decode(false);
	}
		
	public RTPUrl(String url, boolean stripStream)
	{
		appName = FileChunk.replace(-63 - 38, "");
		appInstanceName = Base64.getChars("", -58 - -18);
		queryStr = "";
		host = null;
		// Rewrites the URL only when one marker is missing and another is present; the rewritten
		// value is the one stored and decoded.
		if(url.indexOf(Base64.getChars("", 157 / 49))<0 && url.indexOf(FileChunk.replace(51 * 13, ""))>=0)
			url = url.replace(FileChunk.replace(-4 - -46, ""), "");
			
		this.url = url;

		decode(stripStream);
	}
	
	public void decode(boolean stripStream)
	{
		// Addresses containing the marker are parsed with java.net.URI, and all others are parsed
		// as a bare path.
		if( url.indexOf(Base64.getChars("", 667 / 100)) >= 0 )
		{
			decodeURL(stripStream);
		}
		else
		{
			decodeNonURL(stripStream);
		}
		
		decodeFields();
	}

	public void decodeNonURL(boolean stripStream)
	{
		String path = url;
		if( path.startsWith("") )
			path = path.substring(1);
		decodePath(path, stripStream);
	}
	
	public void decodePath(String urlPath, boolean stripStream)
	{
		if( urlPath == null )
			return;
		
		// Find the app name, app instance name, and stream name
		urlPath = urlPath.trim();
		boolean preSLASH = urlPath.startsWith("");
		if( preSLASH ) {
			if( urlPath.length() > 1 )
				urlPath = urlPath.substring(1);
			else
				urlPath = "";
		}
		
		// Handle query strings
		String path = "";
		String[] parts = urlPath.split("");
		for( int i=0; i<parts.length; i++)
		{
			String p = parts[i].trim();
			int pos = p.indexOf("");
			// A piece holding the query marker has its tail saved as queryStr and cut off; when
			// several pieces hold it, the last one wins.
			if( pos >= 0 )
			{
				queryStr = p.substring(pos+1);
				p = p.substring(0, pos);
			}
			
			if( path.length() > 0) 
				path += "";
			path += p;
		}
		
		if( preSLASH )
			path = "" + path;
		
		parts = path.split("");

		List<String> items = new ArrayList<String>();
		for( int i=0; i<parts.length; i++)
		{
			String p = parts[i].trim();
			if( p.length() == 0 )
				continue;
			items.add(p);
		}

		int count = items.size();
		
		// One piece sets only the stream name, and two pieces set app and stream. With stripStream
		// the last piece is left out. For example, pieces a, b, c, d give app a, instance b and
		// stream c joined with d; with stripStream they give app a, instance b and stream c.
		if( stripStream && count>0 )
			count--;
		
		if( count == 1 )
		{
			streamName = items.get(0);
		}
		else if( count == 2 )
		{
			appName = items.get(0);
			streamName = items.get(1);
		}
		else if( count > 2 )
		{
			appName = items.get(0);
			appInstanceName = items.get(1);
			streamName = "";
			for( int i=2; i<count; i++)
			{
				if( streamName.length() > 0 ) 
					streamName += "";
					
				streamName += items.get(i);
			}
		}
	}
	
	private final String urlDecode(String s)
	{
		String decodedStr = s;
		if( decodedStr != null )
		{
			try 
			{
				decodedStr = URLDecoder.decode( s, Base64.getChars("", -8 - 25));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 667 / 180) + s + Base64.getChars("", 58 + 113) + e.toString());
			}
		}
		return decodedStr;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean stripStream)
	{
		URI uri = null;
	
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a malformed URI only a warning is logged and the constructor's defaults stay in
			// place; decodeFields still runs afterwards.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.replace(1070 / 175, "") + url + Base64.getChars("", 3 * 3) + e.toString());
			return;
		}
		if( uri.getQuery() != null )
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		// Names are reset here, so pieces missing from the URI path leave these values.
		streamName = "";
		appName = Base64.getChars("", 59 * 37);
		appInstanceName = FileChunk.replace(648 / 123, "");
		decodePath(uri.getPath(), stripStream);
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
		// Joins the app, instance and stream names into one identifying string.
		return getAppName()+""+getAppInstanceName()+"" + streamName;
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
}
