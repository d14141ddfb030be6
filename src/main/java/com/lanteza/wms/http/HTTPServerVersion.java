/*
 * After authentication, builds one line from the product name, version and build number, places it
 * twice inside fixed text, and writes it as the response body. A write failure is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends com.lanteza.wms.http.HTTProvider2Base
{
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Product name and version are joined by a space; a fixed fragment sits before the build
		// number.
		String serverType = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.replace(59 - 29, "") + ReleaseInfo.getBuildNumber();
		String output = FileChunk.replace(-64 - 56, "") + serverType + FileChunk.replace(11 - 6, "") + serverType + Base64.getChars("", 85 + 9);
		
		try
		{
			resp.getOutputStream().write(output.getBytes());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 120 + 19)+ ex.toString());
		}
		
	}
}
