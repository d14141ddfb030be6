package com.lanteza.wms.drm.module.ezdrm;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class EZDRMUtilsTest
{
	private HttpServer server = null;
	private int status = 200;
	private String body = "";
	private String authorization = null;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 on the loopback address lets the system pick a free port; url() reads it back
		// from the server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler records the Authorization header and answers with whatever status and body
		// the test set before the call.
		server.createContext("/key", exchange -> {
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String url()
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/key";
	}

	@Test
	public void keyRequestReadsTheKeyServersAnswer()
	{
		// The KeyID sits in a namespaced element and the ContentKey is padded with spaces. The
		// assertions expect the prefixed element read and the key trimmed.
		body = "<?xml version=\"1.0\"?><ns:Response xmlns:ns=\"urn:x\"><ns:KeyID>0a1b2c3d-0000-1111-2222-333344445555</ns:KeyID>"
				+ "<ContentKey> AAECAwQFBgcICQoLDA0ODw== </ContentKey><KEYCHECKSUM>q83v</KEYCHECKSUM><licenseUrl>http://licence.test/rightsmanager.asmx</licenseUrl></ns:Response>";

		EZDRMKeyResponse response = EZDRMUtils.keyRequest(url(), "user", "secret", 2000);

		Assert.assertNotNull(response);
		Assert.assertEquals("0a1b2c3d-0000-1111-2222-333344445555", response.keyId);
		Assert.assertEquals("AAECAwQFBgcICQoLDA0ODw==", response.contentKey);
		Assert.assertEquals("q83v", response.keyChecksum);
		Assert.assertEquals("http://licence.test/rightsmanager.asmx", response.licenseURL);
		// The credentials go as HTTP Basic: base64 of "user:secret".
		Assert.assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), authorization);
	}

	@Test
	public void keyRequestFailsOnHttpErrorOrBadXml()
	{
		// A non-200 status gives null even with a readable key in the body, and so does truncated
		// XML with status 200.
		status = 401;
		body = "<Response><ContentKey>AAECAwQFBgcICQoLDA0ODw==</ContentKey></Response>";
		Assert.assertNull(EZDRMUtils.keyRequest(url(), "user", "wrong", 2000));

		status = 200;
		body = "<Response><ContentKey>AAECAw";
		Assert.assertNull(EZDRMUtils.keyRequest(url(), "user", "secret", 2000));
	}
}
