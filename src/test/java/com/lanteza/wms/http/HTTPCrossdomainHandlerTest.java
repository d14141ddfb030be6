package com.lanteza.wms.http;

import java.io.File;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPCrossdomainHandlerTest
{
	private static String serve(HTTPCrossdomainHandler handler)
	{
		RtmpResponseMessage resp = new RtmpResponseMessage("test");
		handler.handleCrossdomainRequest(null, null, new HTTPResponse(resp));
		ByteBuffer body = resp.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes);
	}

	@Test
	public void fileIsReadAgainAfterTheConfiguredReadFrequency() throws Exception
	{
		final File file = File.createTempFile("crossdomain", ".xml");
		file.deleteOnExit();
		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler()
		{
			public File getCrossdomainFile()
			{
				return file;
			}
		};
		// The wait below has to exceed this for the file to be read again.
		handler.setReadFrequency(100);
		Files.write(file.toPath(), "old".getBytes());
		// A newline ends the served body though the file has none.
		Assert.assertEquals("old\n", serve(handler));
		Files.write(file.toPath(), "new".getBytes());
		Thread.sleep(300);
		Assert.assertEquals("new\n", serve(handler));
	}
}
