package com.lanteza.wms.sip;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateDigest;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.StreamTestEnv;

public class SIPRequestAdapterTest
{
	private static RtmpResponseMessage request(String authClass)
	{
		StreamTestEnv env = new StreamTestEnv();
		env.vhost.getAuthenticationList().put("auth", new AuthenticationItem("auth", authClass));

		// the session as getSession creates it past the licence check, with its authentication method;
		// the answer is handed to the response, whose text stops at a hidden charset name
		RTPSession rtpSession = new RTPSession("sip1");
		rtpSession.setAppInstance(env.appInstance);
		rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)AuthenticationFactory.createInstance(env.appInstance, "auth"));
		env.vhost.getRTPContext().getSessions().addSession(rtpSession);

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "sip");
		sessionInfo.setRTSPSessionId("sip1");
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, env.vhost.getName(), 0, false);
		request.setVHost(env.vhost);
		request.setType(2);
		request.setBody(ByteBuffer.wrap("INVITE sip:live@localhost SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n".getBytes()));
		RtmpResponseMessage response = new RtmpResponseMessage(env.vhost.getName());
		SIPRequestAdapter.service(null, request, response);
		return response;
	}

	// data that arrives while a request is deferred is decoded once when the deferred request completes
	@Test
	public void dataArrivingWhileARequestIsDeferredIsDecodedOnce()
	{
		StreamTestEnv env = new StreamTestEnv();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "sip");
		final int[] handled = new int[1];
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sourceAddress, byte[] buffer, int offset, int length)
			{
				handled[0]++;
			}
		});

		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, env.vhost.getName(), 0, false);
		request.setVHost(env.vhost);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		byte[] deferred = "x".getBytes();
		sessionInfo.setPendingRequest(request.clone(deferred, 0, deferred.length));
		request.setBody(ByteBuffer.wrap(new byte[]{'$', 0, 0, 2, 1, 2}));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage(env.vhost.getName()));

		Assert.assertEquals(1, handled[0]);
	}

	public static class DeferringAuthenticator implements IAuthenticateRTSP, IAuthenticateSIP
	{
		public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages responseMessage)
		{
			return false;
		}

		public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
		{
			reqMessage.setDefer(true);
			return false;
		}
	}

	// a deferred request that followed another one in its data is taken up again at its own place in that data
	@Test
	public void deferredRequestIsTakenUpAtItsOwnPlace()
	{
		StreamTestEnv env = new StreamTestEnv();
		RTPSession rtpSession = new RTPSession("sip1");
		rtpSession.setAppInstance(env.appInstance);
		rtpSession.setAuthenticatePlayHandler(new DeferringAuthenticator());
		env.vhost.getRTPContext().getSessions().addSession(rtpSession);

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "sip");
		sessionInfo.setRTSPSessionId("sip1");
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, env.vhost.getName(), 0, false);
		request.setVHost(env.vhost);
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);
		sessionInfo.setPendingRequest(request.clone("first;second".getBytes(), 6, 6));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage(env.vhost.getName()));

		ByteBuffer deferred = sessionInfo.getAndClearPendingRequest().getBody();
		Assert.assertEquals(6, deferred.position());
		Assert.assertEquals(6, deferred.remaining());
	}

	@Test
	public void sipRequestWithBasicOrDigestAuthenticationGetsAChallenge()
	{
		Assert.assertTrue(request(AuthenticateBasic.class.getName()).isResponseValid());
		Assert.assertTrue(request(AuthenticateDigest.class.getName()).isResponseValid());
	}
}
