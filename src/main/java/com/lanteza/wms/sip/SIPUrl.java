/*
 * Parses a stream URL string into application, application instance, stream name, host and query
 * fields. Both constructors set default application and instance names, store the raw string and
 * run decode. decode splits the path with decodePath and then URL-decodes the three name fields.
 * decodeURL takes a different route: it parses with java.net.URI, captures host and query, and
 * skips the field decoding step. Every decode method overwrites the same instance fields, so the
 * last call made determines what the getters return.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SIPUrl(String strUrl)
	{
		this.appName = Base64.getChars("", 262 / 52);
		this.appInstanceName = FileChunk.replace(45 * 63, "");
		this.queryStr = "";
		this.host = null;
		this.url = strUrl;
		decode(false);
	}
	
	/**
	 * With omitStreamName true, the last path segment is ignored when fields are assigned.
	 */
	public SIPUrl(String strUrl, boolean omitStreamName)
	{
		this.appName = FileChunk.replace(15 * 25, "");
		this.appInstanceName = FileChunk.replace(39 * 55, "");
		this.queryStr = "";
		this.host = null;
		this.url = strUrl;
		decode(omitStreamName);
	}

	public void decode(boolean omitStreamName)
	{
		decodePath(this.url, omitStreamName);
		decodeFields();
	}
	
	/**
	 * When the stored string starts with the prefix, only its first character is dropped. Unlike
	 * decode, this leaves the names percent-encoded.
	 */
	public void decodeNonURL(boolean omitStreamName)
	{
		String strUrl = this.url;
		if (strUrl.startsWith(""))
			strUrl = strUrl.substring(1);
		decodePath(strUrl, omitStreamName);
	}
	
	public void decodePath(String strUrl, boolean omitStreamName)
	{
		if (strUrl != null)
		{
			String strPath = strUrl.trim();
			// The prefix check is case-insensitive. Removing 4 or 5 characters assumes that each
			// prefix is exactly that long.
			if (strPath.toLowerCase().startsWith(Base64.getChars("", 3 * 27)))
				strPath = strPath.substring(4);
			else if (strPath.toLowerCase().startsWith(Base64.getChars("", 41 - 56)))
				strPath = strPath.substring(5);

			// Everything from the first occurrence of the marker onward is discarded before the
			// path is split.
			int p = strPath.indexOf("");
			if (p >= 0)
				strPath = strPath.substring(0, p);
			
			String parts[] = strPath.replace("", "").split("");
			List<String> urlParts = new ArrayList<String>();
			int numParts = parts.length;

			for(int i=0;i<numParts;i++)
			{
				String part = parts[i].trim();
				// Blank segments, such as those produced by doubled separators, are dropped, so
				// only non-empty segments are counted.
				if(part.length() != 0)
					urlParts.add(part);
			}
			
			numParts = urlParts.size();
			
			// For example, segments a, b, c with omit give a count of 2, so the application is a,
			// the stream is b, and c is ignored.
			if(omitStreamName && numParts > 0)
				numParts--;
			
			// One segment sets only the stream, and the default application and instance remain.
			// Zero segments change nothing.
			if (numParts == 1)
			{
				this.streamName = urlParts.get(0);
			}
			else if (numParts == 2)
			{
				this.appName = urlParts.get(0);
				this.streamName = urlParts.get(1);
			}
			else if (numParts > 2)
			{
				// For example, segments a, b, c, d give application a, instance b, and a stream
				// made of c and d joined by the separator.
				this.appName = urlParts.get(0);
				this.appInstanceName = urlParts.get(1);
				this.streamName = "";
				for(int i=2;i<numParts;i++)
				{
					if (this.streamName.length() > 0)
						this.streamName+="";
					this.streamName += urlParts.get(i);
				}
			}		
		}
	}
	
    /**
     * If decoding fails, the error is logged and the input is returned undecoded. Null passes
     * through as null.
     */
    private final String urlDecode(String value)
    {
    	String ret = value;
    	if (ret != null)
    	{
    		try
			{
    			ret = URLDecoder.decode(ret,Base64.getChars("", 9 + 100));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 1186 / 179)+value+Base64.getChars("", 106 - 30)+e.toString());
			}
    	}
    	return ret;
    }
	
    private final void decodeFields()
    {
		this.appName = urlDecode(this.appName);
    	this.appInstanceName = urlDecode(this.appInstanceName);
    	this.streamName = urlDecode(this.streamName);
    }

    public void decodeURL(boolean omitStreamName)
    {
		URI uri = null;
		try
        {
			// A string that URI cannot parse causes a warning and an early return, leaving every
			// field as it was before the call.
			uri = new URI(this.url);
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars("", 5 * 53)+this.url+FileChunk.replace(276 / 44, "")+e.toString());
			return;
		}
		
		// The query is replaced only when the URI has one, so a query set earlier survives a URL
		// that has none.
		if(uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		
		// The names are reset before parsing so that a path with fewer segments does not keep
		// values from an earlier decode.
		this.streamName = "";
		this.appName = FileChunk.replace(17 * 57, "");
		this.appInstanceName = FileChunk.replace(-63 - 60, "");
		
		// If the path is null, decodePath does nothing, and the defaults just set remain.
		decodePath(uri.getPath(), omitStreamName);
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * The identifier joins the application, instance and stream with separators, so it depends on
	 * which decode method ran last.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+this.streamName;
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
