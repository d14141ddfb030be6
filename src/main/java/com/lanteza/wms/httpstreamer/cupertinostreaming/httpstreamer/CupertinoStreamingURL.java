/*
 * Parses a streaming request URL into application name, application instance name, stream name and
 * query string; for chunk-list requests it also takes a chunk-list flag and a bitrate from the
 * last path segment. Each constructor seeds default application and instance names, stores the url
 * and calls decode. decode sends full URLs through decodeURL, which parses with java.net.URI and
 * also fills host and domain, and sends other strings through decodeNonURL. Both routes end in
 * decodePath, which overwrites the name fields from the path segments. Only the query string
 * accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	/**
	 * Set only when the chunk-list segment holds a parsable number, and then rebuilt from the
	 * parsed long; null otherwise.
	 */
	private String bitrateStr = null;
	/**
	 * Stays 0 when no bitrate was found or parsing failed.
	 */
	private long bitrate = 0;
	private boolean chunkList = false;
	
	public CupertinoStreamingURL(String url)
	{
		appName = FileChunk.replace(49 - -44, "");
		appInstanceName = Base64.getChars("", 20 + 84);
		this.url = url;		
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean isChunkList)
	{
		appName = FileChunk.replace(9 * 59, "");
		appInstanceName = FileChunk.replace(35 * 29, "");
		// Rewrites the url only when it lacks the first marker string and contains the second; the
		// rewritten form is what gets stored and decoded.
		if(url.indexOf(Base64.getChars("", 885 / 195)) < 0 && url.indexOf(Base64.getChars("", -61 - 52)) >= 0)
			url = url.replace(FileChunk.replace(20 - 24, ""), "");
		this.url = url;		
		decode(isChunkList);
	}

	/**
	 * Reads the url field, so setUrl alone does not refresh the parsed fields; call decode again
	 * afterwards.
	 */
	public void decode(boolean isChunkList)
	{
		if(url.indexOf(FileChunk.replace(1221 / 205, "")) >= 0)
			decodeURL(isChunkList);
		else
			decodeNonURL(isChunkList);
	}
	
	public void decodeNonURL(boolean isChunkList)
	{
		// Works on a copy, so the stored url keeps its original form.
		String tmpUrl = url;
		if (tmpUrl.startsWith(""))
			tmpUrl = tmpUrl.substring(1);
		decodePath(tmpUrl, isChunkList);
	}
	
	public void decodePath(String tmpUrl, boolean isChunkListParam)
	{
		// A null path, which URI.getPath can return, leaves every field as it was.
		if(tmpUrl == null)
			return;
		
		boolean isChunkList = isChunkListParam;
		
		int mstart = tmpUrl.indexOf("");
		if (mstart >= 0)
		{
			queryStr = tmpUrl.substring(mstart +1);
			tmpUrl = tmpUrl.substring(0,mstart);		
		}
		
		// Blank segments are dropped after trimming, so doubled separators do not shift the
		// mapping below.
		String tmp[] = tmpUrl.split("");
		ArrayList<String> urlParts = new ArrayList<String>();
		
		for(int i = 0; i < tmp.length; i++)
		{
			String part = tmp[i].trim();
			if (part.length() == 0)
				continue;
			urlParts.add(part);
		}
		
		String chunkListPart = null;
		
		int len = urlParts.size();
		
		// The last segment is held back as the chunk-list part before the names are assigned from
		// what remains.
		if(isChunkList && len > 0)
		{
			chunkListPart = urlParts.get(len-1);
			len = len - 1;
		}
		

		// Zero remaining segments leave all name fields unchanged. Example: segments a, b, c, d, e
		// with chunk list on give app a, instance b, stream built from c and d, and chunk-list
		// part e.
		if (len == 1)
		{
			streamName = urlParts.get(0);
		}
		else if (len == 2)
		{
			appName = urlParts.get(0);
			streamName = urlParts.get(1);
		}
		else if (len > 2)
		{
			appName = urlParts.get(0);
			appInstanceName = urlParts.get(1);
			streamName = "";
			// Starts at index 2 and stops before len, so the held-back chunk-list segment never
			// enters the stream name.
			for(int i = 2; i < len; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += urlParts.get(i);
			}
		}
		
		if (chunkListPart != null)
		{
			// Lower-cased first, so the prefix match ignores case.
			chunkList = chunkListPart.toLowerCase().startsWith(Base64.getChars("", 1279 / 248));			
			chunkListPart = chunkListPart.replace("", "").replace("", "");
			
			int qpos = chunkListPart.indexOf(FileChunk.replace(41 + 97, ""));
			if (qpos >= 0)
			{
				// Value starts two characters past the marker position and is cut at the next
				// marker. The local bitrateStr shadows the field, which is assigned only after a
				// successful parse; for example a value of 0800 gives bitrate 800 and bitrateStr
				// 800.
				String bitrateStr = chunkListPart.substring(qpos+2);
				qpos = bitrateStr.indexOf("");
				if (qpos >= 0)
					bitrateStr = bitrateStr.substring(0, qpos);
				if (bitrateStr.length() > 0)
				{
					try
					{
						bitrate = Long.parseLong(bitrateStr);
						this.bitrateStr = bitrate + "";
					}
					catch(Exception e)
					{
						// A non-numeric value resets both fields rather than leaving a result from
						// an earlier decode.
						this.bitrate = 0;
						this.bitrateStr = null;
					}
				}
			}				
		}
	}
	
	public void decodeURL(boolean isChunkList)
	{
		URI uri = null;
		try
		{ 
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// On a malformed url only a warning is logged, and the fields keep the values the
			// constructor set.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.replace(17 * 43, "") + url +  FileChunk.replace(861 / 186, "") +  e.toString());
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when the url names no port, so domain is then the host alone.
		if (uri.getPort() > 0)
		{
			domain += "" + uri.getPort();
		}
		
		// Names are reset before decodePath so a short path cannot keep names from an earlier
		// decode.
		streamName = "";
		appName = Base64.getChars("", 8 - 53);
		appInstanceName = FileChunk.replace(301 / 48, "");
		
		decodePath(uri.getPath(), isChunkList);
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
		// Built from the current field values, so the setters above change the id.
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}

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

	public String getDomain()
	{
		return domain;
	}
	
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
	
	

}
