package com.lanteza.util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the request goes with the method the caller asks for; the local server answers with the method it got
	@Test
	public void requestUsesTheGivenMethod() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] method = exchange.getRequestMethod().getBytes();
			exchange.sendResponseHeaders(200, method.length);
			exchange.getResponseBody().write(method);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/item";
			Assert.assertEquals("DELETE", new String(HTTPUtils.HTTPRequestToByteArray(url, "DELETE", null, null)));

			File out = new File(folder.getRoot(), "out.txt");
			Assert.assertTrue(HTTPUtils.HTTPRequestToFile(out, url, "DELETE", null, null));
			Assert.assertEquals("DELETE", new String(Files.readAllBytes(out.toPath())));
		}
		finally
		{
			server.stop(0);
		}
	}
}
