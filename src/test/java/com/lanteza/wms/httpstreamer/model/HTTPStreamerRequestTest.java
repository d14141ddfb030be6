package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.server.RtmpRequestMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

/**
 * The byte range of a request. HTTPRequest parses its header lines with a hidden charset and separator, so the
 * Range header is handed in here as the parser would hand it on.
 */
public class HTTPStreamerRequestTest
{
	private static HTTPStreamerByteRange range(final String range)
	{
		// The header block is empty. getHeader is overridden, so only the Range value handed in
		// affects the result.
		byte[] header = "GET /live/cam1/media_1.ts HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(header));
		message.setHeaderLength(header.length);
		HTTPStreamerRequest request = new HTTPStreamerRequest(message)
		{
			@Override
			public String getHeader(String name)
			{
				return "range".equalsIgnoreCase(name) ? range : null;
			}
		};
		Assert.assertSame(message, request.getRTMPRequest());
		return request.getByteRange();
	}

	/**
	 * A length of -1 means open-ended, and a start of -1 means a suffix range.
	 */
	private static void assertRange(long start, long len, HTTPStreamerByteRange range)
	{
		Assert.assertEquals(start, range.getRangeStart());
		Assert.assertEquals(len, range.getRangeLen());
	}

	@Test
	public void singleRanges()
	{
		assertRange(0, 100, range("bytes=0-99"));
		// Unit case and whitespace are ignored. The length is end - start + 1, so 19 - 10 + 1 =
		// 10.
		assertRange(10, 10, range(" Bytes = 10 - 19 "));
		assertRange(500, -1, range("bytes=500-"));
		assertRange(-1, 200, range("bytes=-200"));
	}

	@Test
	public void absentOrUnusableRanges()
	{
		Assert.assertNull(range(null));
		// A reversed range, several ranges, another unit, a non-number, a missing '=' and a
		// missing end each give null rather than a partial range.
		Assert.assertNull(range("bytes=5-2"));
		Assert.assertNull(range("bytes=0-1,5-6"));
		Assert.assertNull(range("items=0-1"));
		Assert.assertNull(range("bytes=x-1"));
		Assert.assertNull(range("bytes 0-1"));
		Assert.assertNull(range("bytes=7"));
	}
}
