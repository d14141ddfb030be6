package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class RTPUDPTransportTest
{
	RTPUDPTransport transport = new RTPUDPTransport();
	DatagramSocket client = null;

	@After
	public void tearDown()
	{
		transport.unbindAll();
		if (client != null)
			client.close();
	}

	static int freePort() throws Exception
	{
		// Binding port 0 lets the OS pick a free port, which is released for the transport to
		// bind.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	void send(InetSocketAddress to, byte[] packet) throws Exception
	{
		client.send(new DatagramPacket(packet, packet.length, to));
	}

	@Test
	public void datagramsReachTheTrackDepacketizerAndRepliesGoBackToTheSender() throws Exception
	{
		RTPTestStream rtpStream = new RTPTestStream(new RTPContext(null));
		RTPTrack track = rtpStream.addTestTrack("video", 9, 90000);
		int port = freePort();
		track.setRTPInPortNum(port);
		track.setRTCPInPortNum(port + 1);
		rtpStream.setupPublish(track, RTPDePacketizerRFC3984H264.class.getName());
		Assert.assertNotNull(track.getRTPDePacketizer());
		// Codec config is set before any packet, so the depacketizer can emit the config frame
		// ahead of the media.
		track.setCodecConfig(new byte[]{1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, (byte)0xCE});

		// the port hands what the transport receives to the track, as RTPTrack.bind sets it up
		final CountDownLatch opened = new CountDownLatch(1);
		RTPPort rtpPort = new RTPPort("127.0.0.1", port, "127.0.0.1", -1, false)
		{
			public synchronized void sessionOpened(IUDPTransportSession session)
			{
				super.sessionOpened(session);
				opened.countDown();
			}
		};
		rtpPort.setTrack(track);
		rtpPort.setHandler(track.getRTPMessageHandler());
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), rtpPort, "127.0.0.1", port, null, -1, 1);
		Assert.assertEquals(new InetSocketAddress("127.0.0.1", port), bound);

		// the listener thread opens its socket after bind returns, then tells the port
		Assert.assertTrue(opened.await(3, TimeUnit.SECONDS));

		client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		client.setSoTimeout(3000);
		send(bound, RTPTestStream.rtp(1, 0, true, new byte[]{0x65, 1, 2}));
		send(bound, RTPTestStream.rtp(2, 3000, true, new byte[]{0x41, 3}));
		send(bound, RTPTestStream.rtp(3, 6000, true, new byte[]{0x41, 4}));
		long end = System.currentTimeMillis() + 3000;
		// Datagrams are handled on the listener thread, so this polls until 3 have arrived or 3
		// seconds pass.
		while (rtpStream.rtpSession.getIOPerformanceCounter().getMessagesInCount() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);

		Assert.assertEquals(2, rtpStream.mediaStream.frames.size());
		// FLV video frame: 0x17 keyframe AVC, NALU packet type 1, zero composition offset, 4-byte
		// length 3, then the NAL.
		Assert.assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 1, 2}, rtpStream.mediaStream.frames.get(1).bytes());
		Assert.assertEquals(3, rtpStream.rtpSession.getIOPerformanceCounter().getMessagesInCount());
		// Byte counts include the 12-byte RTP headers: 36 + 7 = 43.
		Assert.assertEquals(3 * 12 + 3 + 2 + 2, rtpStream.rtpSession.getIOPerformanceCounter().getMessagesInBytes());

		// a response without an address goes to where the last datagram came from
		rtpPort.sendResponse(new byte[]{9, 8, 7}, 0, 3, null);
		DatagramPacket reply = new DatagramPacket(new byte[16], 16);
		client.receive(reply);
		Assert.assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOf(reply.getData(), reply.getLength()));
		// The reply comes from the bound port, so it was sent from the same socket that received.
		Assert.assertEquals(port, reply.getPort());
	}

	@Test
	public void unbindClosesThePort() throws Exception
	{
		int port = freePort();
		RTPPort rtpPort = new RTPPort("127.0.0.1", port, "127.0.0.1", -1, false);
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), rtpPort, "127.0.0.1", port, null, -1, 1);
		transport.unbind(bound);
		// Unbinding finishes asynchronously, so binding is retried for up to 3 seconds until the
		// port is released.
		long end = System.currentTimeMillis() + 3000;
		DatagramSocket socket = null;
		while (socket == null)
		{
			try
			{
				socket = new DatagramSocket(bound);
			}
			catch (Exception e)
			{
				Assert.assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
		socket.close();
	}
}
