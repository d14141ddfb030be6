package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

public class HTTPRequestTest
{
	private static Locale locale(final String acceptLanguage)
	{
		byte[] header = "GET / HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setBody(ByteBuffer.wrap(header));
		msg.setHeaderLength(header.length);
		HTTPRequest req = new HTTPRequest(msg)
		{
			public String getHeader(String name)
			{
				return acceptLanguage;
			}
		};
		return req.getLocale();
	}

	// the locale is the first language of the language preference header, with its region and without its weight
	@Test
	public void localeIsTheFirstPreferredLanguage()
	{
		Assert.assertEquals(new Locale("fr", "CA"), locale("fr-CA,fr;q=0.9,en-US;q=0.8,en;q=0.7"));
		Assert.assertEquals(new Locale("de"), locale("de;q=0.9, en"));
	}
}
