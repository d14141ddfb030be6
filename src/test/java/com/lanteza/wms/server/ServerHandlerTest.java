package com.lanteza.wms.server;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RTMP sessions on a vhost bound by the running server. Two stops lie before the handshake: ServerHandlerThreaded
 * keeps its queue under the same (hidden, "") session key as the RtmpSessionInfo, and ServerHandler's first message
 * runs the licence block (MediaStreamBase.sinfo holds no key). The second test begins behind both.
 */
public class ServerHandlerTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerTestEnv env;
	private static HostPort hostPort;
	private static VHost vhost;
	private static ServerHandler handler;

	@BeforeClass
	public static void start() throws Exception
	{
		env = new ServerTestEnv(tmp.getRoot(), "rtmptest");
		hostPort = env.addHostPort();
		env.server.startVHost("rtmptest");
		vhost = (VHost)VHostSingleton.getInstance("rtmptest");
		handler = new ServerHandler("rtmptest", false, hostPort, env.server);
	}

	@AfterClass
	public static void stop()
	{
		env.close();
	}

	private static byte[] c0c1()
	{
		byte[] c0c1 = new byte[1537];
		new Random(7).nextBytes(c0c1);
		c0c1[0] = 3;
		c0c1[5] = 0;
		return c0c1;
	}

	private static Socket connect() throws Exception
	{
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress("127.0.0.1", hostPort.getPort()), 2000);
		socket.setSoTimeout(2000);
		return socket;
	}

	// the acceptor's session for the next connection (closed sessions stay listed: sessionClosed stops at the same key)
	private static IoSession connectedSession(List<?> known) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			for (Object session : vhost.getSessions())
				if (!known.contains(session))
					return (IoSession)session;
			Thread.sleep(10);
		}
		throw new AssertionError("no session");
	}

	private static RtmpSessionInfo sessionInfo(IoSession session)
	{
		for (Object key : session.getAttributeKeys())
			if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
				return (RtmpSessionInfo)session.getAttribute((String)key);
		return null;
	}

	// a message as RtmpRequestDecoder hands an RTMP session's bytes on
	private static RtmpRequestMessage message(RtmpSessionInfo info, byte[] data)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setProtocol(1);
		msg.setSessionInfo(info);
		msg.setBody(ByteBuffer.wrap(data));
		msg.setContentLength(data.length);
		return msg;
	}

	// the handler runs on the vhost's handler threads, as ServerHandlerThreadedSession runs it
	private static void received(final IoSession session, final RtmpRequestMessage msg) throws Exception
	{
		FutureTask<Object> task = new FutureTask<Object>(new Runnable()
		{
			public void run()
			{
				handler.messageReceived(session, msg);
			}
		}, null);
		vhost.getHandlerThreadPool().execute(task);
		task.get(2, TimeUnit.SECONDS);
	}

	private static void assertNoAnswer(Socket socket) throws Exception
	{
		socket.setSoTimeout(300);
		try
		{
			Assert.fail("answered: " + socket.getInputStream().read());
		}
		catch (SocketTimeoutException e)
		{
		}
	}

	@Test
	public void newSessionStopsBeforeTheHandshake() throws Exception
	{
		List<?> known = vhost.getSessions();
		try (Socket socket = connect())
		{
			IoSession session = connectedSession(known);
			RtmpSessionInfo info = sessionInfo(session);
			Assert.assertTrue(info.getIpAddress().contains("127.0.0.1"));

			socket.getOutputStream().write(c0c1());
			for (int i = 0; i < 200 && info.getProtocol() == 0; i++)
				Thread.sleep(10);
			Assert.assertEquals(1, info.getProtocol());
			assertNoAnswer(socket);

			try
			{
				received(session, message(info, c0c1()));
				Assert.fail("licence block passed");
			}
			catch (Exception e)
			{
				Assert.assertTrue(e.getCause() instanceof NullPointerException);
			}
			Assert.assertFalse(info.isOpen());
			Assert.assertEquals(-1, info.getClientId());
		}
	}

	@Test
	public void openedSessionAnswersTheHandshakeAndTakesTheConnect() throws Exception
	{
		List<?> known = vhost.getSessions();
		try (Socket socket = connect())
		{
			IoSession session = connectedSession(known);
			RtmpSessionInfo info = sessionInfo(session);
			info.setProtocol(1);

			// what processMessage does behind its licence block for a new RTMP session
			RtmpRequestMessage open = new RtmpRequestMessage(info, "rtmptest", 1, false);
			open.setType(RtmpRequestMessage.REQTYPE_OPEN);
			open.setClientId(-1);
			RtmpResponseMessage opened = new RtmpResponseMessage("rtmptest");
			RTMPRequestAdapter.service(open, opened);
			info.setClientId(opened.getClientId());
			Client client = (Client)vhost.getClient(opened.getClientId());
			client.setIoSession(session);
			WriteListenerFilter.addWriteListener(session, client.getWriteListener());
			info.setOpen(true);

			byte[] c0c1 = c0c1();
			received(session, message(info, c0c1));
			byte[] s0s1s2 = new byte[1 + 1536 + 1536];
			new DataInputStream(socket.getInputStream()).readFully(s0s1s2);
			Assert.assertEquals(3, s0s1s2[0]);
			Assert.assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));

			// C2 and a connect command in one chunk: the command reaches ModuleConnect.connect, which reads the
			// application name under a hidden key and stops on the empty name (before its licence checks): nothing is sent
			AMFDataObj props = new AMFDataObj();
			props.put("app", "live");
			AMFDataList connect = new AMFDataList();
			connect.add("connect");
			connect.add(1.0);
			connect.add(props);
			byte[] body = connect.serialize();
			ByteArrayOutputStream c2 = new ByteArrayOutputStream();
			c2.write(s0s1s2, 1, 1536);
			c2.write(new byte[] {3, 0, 0, 0, 0, 0, (byte)body.length, 0x14, 0, 0, 0, 0});
			c2.write(body);
			received(session, message(info, c2.toByteArray()));
			Assert.assertEquals(3, client.getHandshake());
			Assert.assertTrue(client.getIp().contains("127.0.0.1"));
			assertNoAnswer(socket);
			Assert.assertNull(client.getAppInstance());
		}
	}

	@Test
	public void messageThatFailsLeavesTheSessionsLaterMessagesHandled()
	{
		// an opened HTTP streamer session, whose adapter fails on the first request
		final List<Object> served = new ArrayList<Object>();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		info.setProtocol(37);
		info.setOpen(true);
		info.setHTTPStreamerAdapter((IHTTPStreamerAdapter)Proxy.newProxyInstance(IHTTPStreamerAdapter.class.getClassLoader(), new Class[] {IHTTPStreamerAdapter.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("service") && served.add(args[1]) && served.size() == 1)
				throw new IllegalStateException("bad request");
			return null;
		}));
		TestIoSession io = new TestIoSession();
		io.attributes.put(ServerHandler.WMSSESSIONINFO, info);

		RtmpRequestMessage first = message(info, new byte[] {1});
		RtmpRequestMessage second = message(info, new byte[] {2});
		try
		{
			handler.messageReceived(io.session, first);
			Assert.fail("no failure");
		}
		catch (IllegalStateException e)
		{
		}
		handler.messageReceived(io.session, second);
		Assert.assertEquals(List.of(first, second), served);
	}
}
