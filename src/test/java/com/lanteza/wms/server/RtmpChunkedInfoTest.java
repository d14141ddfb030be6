package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

public class RtmpChunkedInfoTest
{
	@Test
	public void finalChunkCompletesBeforeTheNextRequest()
	{
		// A 5-byte chunk, the zero-size last chunk and its blank line. The message completes there
		// even though the next request's bytes follow in the same buffer.
		byte[] bytes = "5\r\nhello\r\n0\r\n\r\nPOST /idle/1 HTTP/1.1\r\n".getBytes();
		RtmpChunkedInfo info = new RtmpChunkedInfo();
		Assert.assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, info.processBytes(ByteBuffer.wrap(bytes), 0));
	}
}
