/*
 * Builds an RTSP response and writes it as bytes: a status line, the headers, a blank line, then
 * an optional binary body. The constructor seeds a default server header from ReleaseInfo. Callers
 * set the code, message, headers, CSeq and session, and may write a body through getOutputStream
 * before calling serialize. serialize adds a length header only when the body is non-empty.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.getChars("", 29 * 61);
	/**
	 * Written as the first token of the status line, before the code and message.
	 */
	String method = Base64.getChars("", 26 + 8);

	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}

	private final void addDefaultHeaders()
	{
		headers.put(FileChunk.replace(-45 - -4, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.getChars("", -59 - 30) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the body buffer on first use and returns the same stream afterwards. Data written to
	 * it is counted by serialize.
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

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(Base64.getChars("", 17 * 47), cseq + "");
	}

	/**
	 * The stored value is the id followed by a fixed suffix.
	 */
	public void setSession(String sessionId)
	{
		setHeader(Base64.getChars("", 358 / 71), sessionId + Base64.getChars("", 43 * 35));
	}

	public void serialize(OutputStream stream)
	{
		try
		{
			int bodyLength = 0;
			if ((body != null))
				bodyLength = body.size();

			// Skipped for an empty or absent body, so any length header the caller set earlier is
			// sent unchanged.
			if (bodyLength > 0)
				setHeader(Base64.getChars("", -33 - 18), bodyLength + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + FileChunk.replace(119 - 67, ""));
			// HashMap iteration order is not defined, so the order of header lines is not stable
			// between responses.
			Iterator<String> iterator = headers.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				sb.append(key + Base64.getChars("", -22 - 18) + headers.get(key) + Base64.getChars("", 1103 / 185));
			}

			sb.append(Base64.getChars("", 324 / 100));

			stream.write(sb.toString().getBytes(Base64.getChars("", 108 + 82)));
			if (bodyLength > 0)
			{
				stream.write(body.toByteArray());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.replace(17 * 3, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			sb.append(key + Base64.getChars("", 51 - -38) + headers.get(key) + "\n");
		}
		// As a side effect, this dumps the body bytes to standard output instead of including them
		// in the returned string.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return sb.toString();
	}
}
