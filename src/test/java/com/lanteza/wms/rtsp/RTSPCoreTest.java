package com.lanteza.wms.rtsp;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.junit.Assert;
import org.junit.Test;

public class RTSPCoreTest
{
	@Test
	public void describeOfARedirectSessionGetsOnlyTheRedirectReply()
	{
		RTPSession rtpSession = new RTPSession("1");
		rtpSession.addRTSPStream(new RTPStream(null, "1"));
		rtpSession.setRedirectSession(true);
		rtpSession.setRedirectSessionCode(302);
		rtpSession.setRedirectSessionURL("rtsp://other/live/stream");
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
		byte[] request = "DESCRIBE rtsp://localhost/live/stream RTSP/1.0\r\nCSeq: 3\r\n\r\n".getBytes();
		RTSPCore.describe(rtpSession, new RTSPRequestMessage(new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), "_defaultVHost_", 0, false), request, 0, request.length), responses);

		Assert.assertEquals(1, responses.getMessageCount());
		Assert.assertTrue(responses.toString().contains(" 302 "));
	}
}
