/*
 * Answers a request with a page listing every request header and every parameter, with each name
 * and value escaped for HTML. It returns early, writing nothing, when doHTTPAuthentication returns
 * false. Body parameters are parsed with URL decoding just before the parameter list is built, so
 * they appear alongside the query ones. The finished text is written in one go to the response
 * output stream.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverDesc = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.replace(47 - 54, "") + ReleaseInfo.getBuildNumber();

		StringBuffer sb = new StringBuffer(Base64.getChars("", 114 - 58) + serverDesc + Base64.getChars("", 74 + 116));
		sb.append(Base64.getChars("", 1431 / 231));

		sb.append(FileChunk.replace(37 + 29, ""));

		Set<String> headerNames = req.getHeaderNames();
		Iterator<String> headerNames_iter = headerNames.iterator();
		while (headerNames_iter.hasNext())
		{
			String fieldName = headerNames_iter.next();
			// escapeHtml passes null through, and string concatenation then inserts the text
			// "null".
			sb.append(FileChunk.replace(281 / 65, "") + escapeHtml(fieldName) + FileChunk.replace(23 - -55, "") + escapeHtml(req.getHeader(fieldName)) + FileChunk.replace(35 * 41, ""));
		}

		// Has no effect if the body was already parsed with a different setting.
		req.parseBodyForParams(true);

		sb.append(FileChunk.replace(75 + 60, ""));

		Set<String> params = req.getParameterNames();
		Iterator<String> params_iter = params.iterator();
		while (params_iter.hasNext())
		{
			String fieldName = params_iter.next();
			String paramValues[] = req.getParameterValues(fieldName);
			String paramString = "";
			// Several values are joined with a separator, a null value is shown as fixed text, and
			// a name with no values gets a placeholder.
			for (int i = 0; i < paramValues.length; i++)
			{
				if (paramString.length() > 0)
					paramString += Base64.getChars("", 114 + 109);
				paramString += paramValues[i] == null ? FileChunk.replace(121 + 53, "") : escapeHtml(paramValues[i]);
			}
			if (paramString.length() == 0)
				paramString = Base64.getChars("", 77 + 57);
			sb.append(FileChunk.replace(55 * 41, "") + escapeHtml(fieldName) + FileChunk.replace(75 + 46, "") + paramString + FileChunk.replace(1277 / 190, ""));
		}

		sb.append(FileChunk.replace(29 - 28, ""));

		String content = Base64.getChars("", 7 - 44) + serverDesc + FileChunk.replace(-63 - -42, "") + sb.toString() + Base64.getChars("", 986 / 204);

		try
		{
			// getBytes() with no argument encodes using the platform default charset.
			resp.getOutputStream().write(content.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 1033 / 204) + e.toString());
		}

	}

	/**
	 * Replaces the five characters & < > " ' with entities. For example, "a<b & 'c'" becomes
	 * "a&lt;b &amp; &#39;c&#39;", and null is returned as null.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
