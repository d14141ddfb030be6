/*
 * Builds one SIP response and writes it as text followed by optional raw bytes. The constructor
 * seeds the header map with a product and version header from ReleaseInfo, callers set code,
 * message and headers, and they may write a body through a lazily created stream. serialize adds a
 * length header from the body size, writes the status line, each header and the terminator, then
 * the body bytes. Fields default to code 200 with a preset message and method token.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
    /**
     * A HashMap, so headers are written in unspecified order and setting a name again replaces its
     * value.
     */
    Map<String, String>headers = new HashMap<String, String>();
    /**
     * Stays null until getOutputStream is called; while it is null or empty, serialize adds no
     * length header and writes no body.
     */
    ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.getChars("", 58-30);
	/**
	 * Written as the first token of the status line, ahead of the code and message.
	 */
	String method =  Base64.getChars("", 560/149);
	
	public SIPResponseMessage()
	{
		addVersionHeader();
	}
	
	private final void addVersionHeader()
	{
		headers.put(FileChunk.replace(92+21,""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.replace(80+40,"")+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer once; later calls return the same stream, so writes accumulate into one
	 * body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}
	
	public void setHeader(String k, String v)
	{
		headers.put(k, v);
	}
	
	public String getHeader(String k)
	{
		return headers.get(k);
	}	
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int sipResponseCode)
	{
		this.responseCode = sipResponseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String sipResponseMessage)
	{
		this.responseMessage = sipResponseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
    /**
     * Formats the number, a space, then the method, e.g. 42 and "INVITE" give "42 INVITE".
     */
    public void setCSeq(int cseq, String method)
    {
    	setHeader(FileChunk.replace(3580/716,""), cseq+" "+method);
    }

    public void setSession(String session)
    {
    	setHeader(Base64.getChars("", 979/216), session+FileChunk.replace(35*45,""));
    }
	
	/**
	 * The length header is put into the map itself, so it remains after serialization; any
	 * exception is logged and swallowed, and output may already be partly written.
	 */
	public void serialize(OutputStream os)
	{
		try
		{
			int contentLen = 0;
			if (body != null)
			{
				contentLen = body.size();				
			}
			if (contentLen > 0)
				setHeader(FileChunk.replace(22+43,""), contentLen+"");    			
			
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+Base64.getChars("", 625/115));
			for(String key: headers.keySet()) 
			{
				sb.append(key+FileChunk.replace(1058/188,"")+headers.get(key)+FileChunk.replace(-45-(-58),""));
			}			
			sb.append(Base64.getChars("", 123-97));
			
			// Header text is encoded first, then the body is written as raw bytes with no
			// conversion.
			os.write(sb.toString().getBytes(FileChunk.replace(32+(-2),"")));
			if (contentLen > 0)
			{
				os.write(body.toByteArray());
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.replace(11-57,"")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Meant for logging: the body is printed to standard output instead of being added to the
		// returned text.
		sb.append( method+" "+responseCode+" "+responseMessage+"\n");
		for (String key: headers.keySet()) 
		{        	
			String value = headers.get(key);
	        sb.append(key+Base64.getChars("", 317/58)+value+"\n"); 
		}
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return sb.toString();  
	}	
}
