package com.lanteza.wms.rtsp;

import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.StreamTestEnv;

import java.lang.reflect.Proxy;
import java.util.Base64;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Assert;
import org.junit.Test;

public class RTSPTunnelingSessionTest
{
	@Test
	public void requestPostedInPiecesShorterThanAQuartetIsHandled()
	{
		StreamTestEnv env = new StreamTestEnv();
		final int[] handled = new int[1];
		RTPSession rtpSession = new RTPSession("rtsp1");
		rtpSession.setLastAuthenticateMethod(RTPSession.AUTHMETHOD_PLAY);
		rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)(session, request, responses) ->
		{
			handled[0]++;
			return false;
		});
		env.vhost.getRTPContext().getSessions().addSession(rtpSession);
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		sessionInfo.setRTSPSessionId("rtsp1");
		// the GET connection that carries the answers
		IoSession getConnection = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class},
			(proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(env.vhost.getRTPContext(), "tunnel1");
		tunnel.setResponseSession(getConnection);

		// the POST connection sends the Base64 text of one request in two pieces, the first of two characters
		String posted = Base64.getEncoder().encodeToString("PLAY rtsp://localhost/live/s RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes());
		for (String piece : new String[]{posted.substring(0, 2), posted.substring(2)})
		{
			RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), env.vhost.getName(), 0, false);
			request.setBody(ByteBuffer.wrap(piece.getBytes()));
			request.setContentLength(32767);
			tunnel.handleMessage(null, request, new RtmpResponseMessage(env.vhost.getName()), false);
		}

		Assert.assertEquals(1, handled[0]);
	}
}
