package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.junit.Assert;
import org.junit.Test;

/**
 * Only serialize moves the queued answer into the wrapped response, so its body stays empty until
 * then.
 */
public class RTSPResponseMessagesTest
{
	@Test
	public void optionsAnswerIsQueuedAndSerializeStopsAtTheHiddenCharsetName()
	{
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		byte[] request = "OPTIONS rtsp://localhost/live RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		// OPTIONS runs with a null first argument; the request spans the whole array, offset 0 to
		// its length, with only a CSeq header.
		RTSPCore.options(null, new RTSPRequestMessage(new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), "_defaultVHost_", 0, false), request, 0, request.length), responses);

		Assert.assertEquals(1, responses.getMessageCount());
		Assert.assertTrue(responses.toString().contains(" 200 "));
		// the status line and headers are encoded with a charset whose name is hidden: nothing reaches the connection
		responses.serialize();
		Assert.assertEquals(0, response.getBodyLength());
	}
}
