/*
 * Answers an authenticated HTTP request with the server's current connection count, followed by
 * current counts for the virtual hosts and applications named in two request parameters. Each
 * parameter holds names split on a fixed separator, and a name that resolves to nothing
 * contributes 0.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// When the method matches a fixed name, the body is parsed for parameters before they are
		// read.
		if (req.getMethod().equalsIgnoreCase(Base64.getChars("", 72 - 7)))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();

		long current = server.getConnectionCounter().getCurrent();
		sb.append(Base64.getChars("", -7 - 41) + current);

		String vhostNamesStr = req.getParameter(Base64.getChars("", -52 - 28));
		if (vhostNamesStr != null)
		{
			String[] vhostNames = vhostNamesStr.split(FileChunk.replace(11 * 41, ""));
			for (int i = 0; i < vhostNames.length; i++)
			{
				IVHost vhost1 = VHostSingleton.getInstance(vhostNames[i]);
				long connCount = 0;
				if (vhost1 != null)
				{
					connCount = vhost1.getConnectionCounter().getCurrent();
				}
				// Example: two host names where only the first exists give the list fragment, that
				// host's count, then 0.
				if (i == 0)
					sb.append(Base64.getChars("", 115 + 24));
				else
					sb.append("");
				sb.append("" + connCount);
			}
		}

		String applicationNamesStr = req.getParameter(Base64.getChars("", 286 / 52));
		if (applicationNamesStr != null)
		{
			String[] appNames = applicationNamesStr.split(FileChunk.replace(-65 - 42, ""));
			for (int i = 0; i < appNames.length; i++)
			{
				// Applications are looked up on the request's own virtual host, not on the hosts
				// listed in the other parameter.
				IApplication application = vhost.getApplication(appNames[i]);
				long connCount = 0;
				if (application != null)
				{
					connCount = application.getConnectionCounter().getCurrent();
				}
				if (i == 0)
					sb.append(Base64.getChars("", 33 * 51));
				else
					sb.append("");
				sb.append("" + connCount);
			}
		}

		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.replace(82 - 69, "") + e.toString());
		}
	}

}
