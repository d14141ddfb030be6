package com.lanteza.wms.http;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestAdapterTest
{
	/**
	 * Matches any request, counts its calls and answers 404 with no body.
	 */
	static class Catchall extends HTTProvider2Base
	{
		int calls = 0;

		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			calls++;
			resp.setResponseCode(404);
		}
	}

	private static RtmpResponseMessage service(HostPort hostPort, String path)
	{
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(header));
		// The header length covers the whole request head, which is all the body holds.
		req.setHeaderLength(header.length);
		req.setHostPort(hostPort);
		req.setPath(path);
		RtmpResponseMessage resp = new RtmpResponseMessage("test");
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}

	private static String body(RtmpResponseMessage resp)
	{
		ByteBuffer body = resp.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes);
	}

	@Test
	public void firstProviderWhoseFilterMatchesAnswers()
	{
		HostPort hostPort = new HostPort();
		HTTPServerVersion version = new HTTPServerVersion();
		// This filter matches "serverinfo?x=1", so a query string does not stop a match.
		version.setRequestFilters("serverinfo*");
		version.init();
		Catchall catchall = new Catchall();
		catchall.init();
		// Providers are tried in the order added; the catchall goes last so it only sees what the
		// version provider's filter rejects.
		hostPort.addHttpProvider(version);
		hostPort.addHttpProvider(catchall);

		RtmpResponseMessage resp = service(hostPort, "serverinfo?x=1");
		Assert.assertTrue(body(resp).contains(ReleaseInfo.getVersion()));
		Assert.assertEquals(200, resp.getResponseCode());
		// Once a filter matches, later providers are not called.
		Assert.assertEquals(0, catchall.calls);

		resp = service(hostPort, "other");
		Assert.assertEquals(0, resp.getBodyLength());
		Assert.assertEquals(404, resp.getResponseCode());
		Assert.assertEquals(1, catchall.calls);
	}
}
