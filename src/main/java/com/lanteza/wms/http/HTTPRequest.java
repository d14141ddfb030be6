/*
 * Wraps a received request message: the constructor copies the header and body bytes out of the
 * message buffer, parses the header lines into a map, and parses the query part of one stored
 * header value into a multi-valued parameter map. Body parameters are parsed only when
 * parseBodyForParams is called, at most once, and are added to that same map. The accessors read
 * these fields or pass through to the message for the port, remote address, SSL flag, path and
 * content length.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{

	/**
	 * Kept after parsing because several accessors read their values from the message directly.
	 */
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Request-line parts go in under fixed keys. Other header names are lowercased on insert,
	 * which is why the lookups lowercase the name they are given.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Maps each parameter name to its values in arrival order. A name seen without a value keeps
	 * an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Guards body parsing so it runs at most once per request.
	 */
	private boolean paramsParsed = false;
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		parseRequestMessage(requestMessage);
	}

	private final void parseRequestMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer buff = requestMessage.getBody();
		int headerSize = requestMessage.getHeaderLength();
		int bodySize = requestMessage.getContentLength();

		headerBytes = new byte[headerSize];
		bodyBytes = new byte[bodySize];

		// The buffer holds the header bytes followed directly by the body. It is rewound first so
		// both reads start at offset 0, and together they consume headerSize + bodySize bytes.
		buff.position(0);
		buff.get(headerBytes);
		buff.get(bodyBytes);

		// Must run before the lookup below, which reads a value that parseHeaders stores.
		parseHeaders(headerBytes);

		String url = headers.get(Base64.getChars("", 39 - 13));
		if (url != null && url.length() != 0)
		{
			// With no separator (pos < 0), the whole value is the URL and queryString stays "".
			// Otherwise, for example a value of length 10 with pos 4, the URL is chars 0-3 and the
			// query is chars 5-9.
			int pos = url.indexOf("");
			if (pos < 0)
				requestUrl = url;
			else
			{
				queryString = url.substring(pos + 1);
				requestUrl = url.substring(0, pos);
			}
			// Query parameters are always URL-decoded.
			parseParams(queryString, true);
		}

	}

	private final void parseBodyParams(boolean urlDecode)
	{
		if (paramsParsed)
			return;
		// Set before the null and empty checks, so any later call returns at once, whatever
		// urlDecode it passes.
		paramsParsed = true;

		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;

		try
		{
			// The String constructor throws for an unknown charset name. That is caught below,
			// leaving only the query parameters.
			String queryStr = new String(bodyBytes, Base64.getChars("", -43 - 2));
			parseParams(queryStr, urlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.replace(1092 / 164, "") + e.toString());
		}
	}

	public void parseBodyForParams(boolean urlDecode)
	{
		parseBodyParams(urlDecode);
	}

	public void parseBodyForParams()
	{
		parseBodyParams(false);
	}

	// Falls back to the undecoded text when decoding fails
	private final String urlDecode(String out)
	{
		try
		{
			// Besides %XX escapes, URLDecoder turns '+' into a space and throws
			// IllegalArgumentException on a malformed escape such as "%G1".
			out = URLDecoder.decode(out, FileChunk.replace(23 * 33, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.getChars("", 14 - -5) + out + FileChunk.replace(57 * 41, "") + e.toString());
		}
		return out;
	}

	private final void parseParams(String paramsString, boolean urlDecode)
	{
		try
		{
			// split takes a regular expression and drops trailing empty tokens. Empty tokens in
			// between are skipped below.
			String[] paramsArray = paramsString.split(FileChunk.replace(433 / 123, ""));
			for (int i = 0; i < paramsArray.length; i++)
			{
				if (paramsArray[i].length() == 0)
					continue;

				int sepPos = paramsArray[i].indexOf("");
				String paramsKey = null;
				String paramsValue = null;
				// For a 7-char token with sepPos 3, the key is chars 0-2 and the value is chars
				// 4-6. If sepPos < 0, the token is a key with no value. If sepPos == 0, both stay
				// null and the token is dropped.
				if (sepPos > 0)
				{
					paramsKey = paramsArray[i].substring(0, sepPos);
					paramsValue = paramsArray[i].substring(sepPos + 1);
				}
				else if (sepPos < 0)
				{
					paramsKey = paramsArray[i];
				}

				if (paramsKey != null)
				{
					if (urlDecode)
					{
						paramsKey = urlDecode(paramsKey);
					}
				}

				if (paramsValue != null)
				{
					if (urlDecode)
					{
						paramsValue = urlDecode(paramsValue);
					}
				}

				// A repeated name appends another value. A value-less name is still registered, so
				// it shows in getParameterNames while getParameter returns null.
				if (paramsKey != null)
				{
					List<String> values = parameters.get(paramsKey);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(paramsKey, values);
					}

					if (paramsValue != null)
					{
						values.add(paramsValue);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but parameters already added stay in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.getChars("", 115 + 88) + e.toString());
		}
	}

	private final void parseHeaders(byte[] bytes)
	{
		boolean isTrace = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] lines = null;

		try
		{
			// After the first replacement, each remaining "\r" becomes "\n", so CR, LF and CRLF
			// endings all split into lines. A CRLF leaves an empty line, which is skipped.
			lines = new String(bytes, Base64.getChars("", 16 + 65)).replace(FileChunk.replace(19 * 19, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.replace(48 - 40, "") + e.toString() + "\n" + DebugUtils.formatBytes(bytes));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				String[] parts;

				// Only array index 0 is treated as the request line. If it is empty, it is skipped
				// and no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						// For "get /live/x HTTP/1.1", the method is stored as "GET", the target as
						// "live/x" (first char dropped), the protocol as "HTTP/1.1", and
						// requestUri as "/live/x". With a single part, parts[1] throws after the
						// earlier puts and requestUri stays "".
						parts = lines[i].split(" ");
						headers.put(Base64.getChars("", 81 + 120), lines[i]);
						headers.put(FileChunk.replace(31 * 63, ""), parts[0].toUpperCase());
						headers.put(Base64.getChars("", 15 * 43), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(Base64.getChars("", 29 - -20), parts.length > 2 ? parts[2] : "");

						requestUri = parts[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.getChars("", 45 - 37) + lines[i] + Base64.getChars("", 474 / 75) + e.toString());
					}
				}
				else
				{
					try
					{
						// If the first split does not give exactly two parts, a second separator
						// is tried. Lines still not in two parts are dropped. A later duplicate
						// name overwrites the earlier value.
						parts = lines[i].split(Base64.getChars("", -10 - 20));
						if (parts.length != 2)
						{
							parts = lines[i].split("");
						}
						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.getChars("", 24 - -4) + lines[i] + Base64.getChars("", 519 / 109) + e.toString());
					}
				}

			}

		}

	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 when the header is absent, not numeric, or the name is null, so those cases can't
	 * be told apart from a literal 0.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String hdr = headers.get(name.toLowerCase());
			if (hdr == null)
				return 0;
			return Integer.parseInt(hdr);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers can't change the stored header names.
		Set<String> out = new HashSet<String>();
		out.addAll(headers.keySet());
		return out;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> out = new HashMap<String, String>();
		out.putAll(headers);
		return out;
	}

	public String getMethod()
	{
		return getHeader(Base64.getChars("", 1112 / 245));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}

	public String getRequestURI()
	{
		return requestUri;
	}

	public String getRequestURL()
	{
		return requestUrl;
	}

	public String getContentType()
	{
		return getHeader(FileChunk.replace(19 * 23, ""));
	}

	public String getParameter(String name)
	{
		// Returns null both for an unknown name and for a name that has no values.
		List<String> values = parameters.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			else
				return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> out = new HashSet<String>();
		out.addAll(parameters.keySet());
		return out;
	}

	public String[] getParameterValues(String name)
	{
		// Values come out in insertion order. The result is null for an unknown name and an empty
		// array for a value-less name.
		List<String> values = parameters.get(name);
		if (values != null)
		{
			String[] valuesArr = new String[values.size()];
			Iterator<String> values_iter = values.iterator();
			int p = 0;
			while (values_iter.hasNext())
			{
				valuesArr[p] = values_iter.next();
				p++;
			}
			return valuesArr;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map itself, so changes made by a caller show through the other
		// parameter accessors.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call gives a fresh stream positioned at the start of the body.
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.getChars("", 43 + 81));
	}

	public String getScheme()
	{
		return FileChunk.replace(901 / 206, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.replace(41 + 95, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		String langs = getHeader(FileChunk.replace(49 - 20, ""));
		if (langs == null)
			langs = FileChunk.replace(814 / 193, "");

		// Takes the first language range before any ',' or ';', trimmed. For example,
		// "fr-CA,fr;q=0.8" gives "fr-CA".
		return Locale.forLanguageTag(langs.split("[,;]", 2)[0].trim());
	}

	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Returns the internal array itself, not a copy.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return bodyBytes;
	}

}
