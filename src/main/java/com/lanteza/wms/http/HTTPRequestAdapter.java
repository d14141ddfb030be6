/*
 * Dispatches a request to the HTTP providers registered on the message's host port, stopping at
 * the first one that accepts it. A provider implementing IHTTPProvider2 is asked canHandle(path),
 * and any other provider is always accepted. One request wrapper and one response wrapper are
 * shared by every attempt.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{

	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		// Without a host port or a provider list, nothing is dispatched and no response is
		// written.
		List<IHTTPProvider> httpProviders = hostPort == null ? null : hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			HTTPRequest request = new HTTPRequest(requestMessage);
			HTTPResponse response = new HTTPResponse(responseMessage);
			String path = requestMessage.getPath();

			Iterator<IHTTPProvider> providers = httpProviders.iterator();
			while (providers.hasNext())
			{
				try
				{
					IHTTPProvider httpProvider = providers.next();
					if (httpProvider != null)
					{

						boolean isValid = true;
						if (httpProvider instanceof IHTTPProvider2)
						{
							isValid = ((IHTTPProvider2)httpProvider).canHandle(path);
						}
						if (isValid)
						{
							httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
							break;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.getChars("", 55 * 21) + e.toString());
					e.printStackTrace();
				}
			}
		}

	}

}
