package com.lanteza.wms.rtsp;

import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.StreamTestEnv;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

public class RTSPRequestAdapterTest
{
	RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
	RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");

	void read(byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 0, false);
		request.setType(2);
		request.setBody(ByteBuffer.wrap(data));
		RTSPRequestAdapter.service(null, request, response);
	}

	static byte[] interleaved(int channel, byte[] packet)
	{
		byte[] frame = new byte[4 + packet.length];
		frame[0] = '$';
		frame[1] = (byte)channel;
		frame[2] = (byte)(packet.length >> 8);
		frame[3] = (byte)packet.length;
		System.arraycopy(packet, 0, frame, 4, packet.length);
		return frame;
	}

	@Test
	public void interleavedFramesSplitAcrossReadsReachTheTrack()
	{
		RTPTestStream rtpStream = new RTPTestStream(new RTPContext(null));
		RTPTrack track = rtpStream.addTestTrack("video", 9, 90000);
		// RTSP SETUP with interleaved=0-1
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		rtpStream.setupPublish(track, RTPDePacketizerRFC3984H264.class.getName());
		track.setCodecConfig(new byte[]{1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, (byte)0xCE});
		track.attachToWMSSession(sessionInfo);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] first = interleaved(0, RTPTestStream.rtp(1, 0, true, new byte[]{0x65, 1, 2}));
		byte[] second = interleaved(0, RTPTestStream.rtp(2, 3000, true, new byte[]{0x41, 3}));
		byte[] receiverReport = interleaved(1, new byte[]{(byte)0x80, (byte)201, 0, 1, 0x11, 0x22, 0x33, 0x44});
		// a text request between the frames is taken off whole (with no vhost it goes unanswered)
		byte[] keepAlive = "GET_PARAMETER rtsp://localhost/live/s RTSP/1.0\r\nCSeq: 5\r\n\r\n".getBytes();
		byte[] third = interleaved(0, RTPTestStream.rtp(3, 6000, true, new byte[]{0x41, 4}));
		stream.write(first, 0, first.length);
		stream.write(second, 0, second.length);
		stream.write(receiverReport, 0, receiverReport.length);
		stream.write(keepAlive, 0, keepAlive.length);
		stream.write(third, 0, third.length);
		byte[] data = stream.toByteArray();

		// the connection delivers the bytes in reads that cut frames apart
		int[] cuts = {0, 3, first.length + 5, first.length + second.length + 10, data.length - 6, data.length};
		for (int i = 1; i < cuts.length; i++)
			read(Arrays.copyOfRange(data, cuts[i - 1], cuts[i]));

		Assert.assertEquals(2, rtpStream.mediaStream.frames.size());
		Assert.assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 1, 2}, rtpStream.mediaStream.frames.get(1).bytes());
		Assert.assertEquals(4, rtpStream.rtpSession.getIOPerformanceCounter().getMessagesInCount());
		Assert.assertFalse(sessionInfo.isLeftover());
		Assert.assertEquals(0, response.getBodyLength());
	}

	// data that arrives while a request is deferred is decoded once when the deferred request completes
	@Test
	public void dataArrivingWhileARequestIsDeferredIsDecodedOnce()
	{
		final int[] handled = new int[1];
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sourceAddress, byte[] buffer, int offset, int length)
			{
				handled[0]++;
			}
		});
		byte[] deferred = "x".getBytes();
		sessionInfo.setPendingRequest(new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 0, false).clone(deferred, 0, deferred.length));
		read(interleaved(0, new byte[]{1, 2}));

		Assert.assertEquals(1, handled[0]);
	}

	// a deferred request that followed another one in its data is taken up again at its own place in that data
	@Test
	public void deferredRequestIsTakenUpAtItsOwnPlace()
	{
		StreamTestEnv env = new StreamTestEnv();
		// a session that plays; the method name itself is read through a hidden charset name
		RTPSession rtpSession = new RTPSession("rtsp1");
		rtpSession.setLastAuthenticateMethod(RTPSession.AUTHMETHOD_PLAY);
		rtpSession.setAuthenticatePlayHandler(new IAuthenticateRTSP()
		{
			public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages responseMessage)
			{
				reqMessage.setDefer(true);
				return false;
			}
		});
		env.vhost.getRTPContext().getSessions().addSession(rtpSession);
		sessionInfo.setRTSPSessionId("rtsp1");

		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, env.vhost.getName(), 0, false);
		request.setVHost(env.vhost);
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);
		byte[] play = "PLAY rtsp://localhost/live/s RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes();
		byte[] data = new byte[play.length * 2];
		System.arraycopy(play, 0, data, 0, play.length);
		System.arraycopy(play, 0, data, play.length, play.length);
		sessionInfo.setPendingRequest(request.clone(data, play.length, play.length));
		RTSPRequestAdapter.service(null, request, response);

		ByteBuffer deferred = sessionInfo.getAndClearPendingRequest().getBody();
		Assert.assertEquals(play.length, deferred.position());
		Assert.assertEquals(play.length, deferred.remaining());
	}
}
