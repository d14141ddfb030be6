/*
 * Splits a request URL or plain path into application name, application instance name, stream
 * name, query string and host. The constructors set defaults and call decode. decode parses full
 * URLs with java.net.URI and passes bare paths straight to decodePath. decodePath assigns the
 * names according to how many non-empty path parts remain, optionally after dropping trailing
 * fragment items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	
	/**
	 * Decodes without stripping fragment items.
	 */
	public SmoothStreamingURL(String url)
	{
		appName = FileChunk.replace(14 + 113, "");
		appInstanceName = Base64.getChars("", -46 - 5);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}
	
	public SmoothStreamingURL(String url, boolean stripFragments)
	{
		appName = FileChunk.replace(819 / 205, "");
		appInstanceName = Base64.getChars("", 29 + 117);
		queryStr = "";
		host = null;
		// The URL text is rewritten before decoding only when one marker is absent and the other
		// is present.
		if(url.indexOf(Base64.getChars("", -11 - 3)) < 0 && url.indexOf(FileChunk.replace(39*31, "")) >= 0)
		{
			url = url.replace(Base64.getChars("", 1511 / 246), "");
		}
		
		this.url = url;
		decode(stripFragments);
	}	
	
	public void decode(boolean stripFragments)
	{
		// URL text containing the marker goes through URI parsing. Anything else is treated as a
		// path.
		if(url.indexOf(Base64.getChars("", 3 * 45)) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);
	}
	
	public void decodeNonURL(boolean stripFragments)
	{
		String p = url; 
		// A single leading character is dropped before the path is split.
		if(p.startsWith(""))
			p = p.substring(1);
		decodePath(p, stripFragments);
	}
	
	public void decodePath(String p, boolean stripFragments)
	{
		if(p != null)
		{
			List<String> parts = new ArrayList<String>();
			// The query is cut off first, so its text never becomes a path part.
			int queryPos = p.indexOf("");
			if(queryPos >= 0)
			{
				queryStr = p.substring(queryPos+1);
				p = p.substring(0, queryPos);
			}
			String idStrs[] = p.split("");
			for(int i=0; i<idStrs.length; i++)
			{
				String tmp = idStrs[i].trim();
				// Blank parts are skipped, so repeated separators do not produce empty names.
				if(tmp.length() != 0)
					parts.add(tmp);
			}
			
			int partCnt = parts.size();
			
			// The last part is always dropped, then every trailing fragment item. For example,
			// parts [app, inst, stream, frag, file] give partCnt 5 → 4 → 3, leaving app, inst and
			// stream.
			if(stripFragments)
			{
				if(partCnt>0)
					partCnt--;
				while(partCnt > 0)
				{
					if(!isPathItemFragment(parts.get(partCnt-1)))
						break;
					partCnt--;	
				}
			}
			
			// A single part sets only the stream, and the application and instance keep their
			// defaults. Two parts set application and stream. With more parts, everything from the
			// third on is joined into the stream name.
			if(partCnt == 1)
			{
				streamName = parts.get(0);
			}
			else if(partCnt == 2)
			{
				appName = parts.get(0);
				streamName = parts.get(1);				
			}
			else if(partCnt > 2)
			{
				appName = parts.get(0);
				appInstanceName = parts.get(1);
				
				streamName = "";
				for(int i = 2; i < partCnt; i++)
				{
					if(streamName.length() > 0)
						streamName += "";
					streamName += parts.get(i);
				}
			}
		}
	}
	
	public boolean isPathItemFragment(String id)
	{
		boolean ret = false;
		// Returns false unless the item contains the marker. Otherwise it is a fragment item only
		// if its lowercased form starts with one of the section markers.
		if(id.indexOf("") < 0)
			return false;
		
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if(id.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;
		
		try 
		{
			uri = new URI(url);
		} 
		catch (Exception e) 
		{
			// On a parse failure the earlier defaults stay in place and host remains null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars("", 2 + 46)+url+Base64.getChars("", 839 / 176)+e.toString());
			return;
		}
		
		// An existing query string is replaced only when the URI actually has one.
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		// The names are reset before decodePath, so a short path leaves the defaults assigned
		// here.
		streamName = "";
		appName = FileChunk.replace(32 + 1, "");
		appInstanceName = FileChunk.replace(548 / 108, "");
		
		String path = uri.getPath();
		decodePath(path, stripFragments);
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
		// Joins the application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query-string accessors lock on this object.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}
	
	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
