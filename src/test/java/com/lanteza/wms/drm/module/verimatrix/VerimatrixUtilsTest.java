package com.lanteza.wms.drm.module.verimatrix;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class VerimatrixUtilsTest
{
	// the server sends half of the key file it announced and then goes quiet until the read times out
	@Test
	public void bodyCutShortByATimeoutIsNotReturned() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/key", exchange -> {
			exchange.sendResponseHeaders(200, 32);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[16]);
			body.flush();
			try
			{
				done.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/key";
			VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(url, "GET", 300, null, null, 1024 * 1024);
			done.countDown();
			Assert.assertEquals(200, response.responseCode);
			Assert.assertNull(response.body);
		}
		finally
		{
			done.countDown();
			server.stop(0);
		}
	}
}
