package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Assert;
import org.junit.Test;

public class RtmpResponseEncoderTest
{
	@Test
	public void responseBecomesHttpBytes() throws Exception
	{
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		response.setProtocolStr("HTTP/1.1");
		response.setHeader("Content-Type", "text/plain");
		response.setHeader("Cache-Control", "no-cache");
		// A name that differs only in case replaces the earlier header. The old one goes, and the
		// new one is written after Cache-Control.
		response.setHeader("content-type", "application/x-fcs");
		response.getOutputStream().write("7\n".getBytes());
		// The body is 2 + 3 = 5 bytes. The encoder appends it as Content-Length after the headers
		// that were set.
		response.getOutputStream().write("abc".getBytes());

		final List<ByteBuffer> out = new ArrayList<ByteBuffer>();
		new RtmpResponseEncoder().encode(new TestIoSession().session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				out.add(buf);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		Assert.assertEquals(1, out.size());
		byte[] bytes = new byte[out.get(0).remaining()];
		out.get(0).get(bytes);

		String header = "HTTP/1.1 200 " + HTTPUtils.statusCodeToStr(200) + "\r\nCache-Control: no-cache\r\ncontent-type: application/x-fcs\r\nContent-Length: 5\r\n\r\n";
		Assert.assertEquals(header + "7\nabc", new String(bytes));
		// With a null buffer, outputHeader still returns the header's byte count. The encoder also
		// keeps that count as the header size.
		Assert.assertEquals(header.length(), RtmpResponseEncoder.outputHeader(response, null));
		Assert.assertEquals(header.length(), response.getHeaderSize());
	}
}
