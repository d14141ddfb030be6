package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.vhost.HostPort;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command interface answers each request; its authentication reads a header under a hidden name, so every
 * request is refused (404) before a command runs. The handler and a command are driven behind that.
 */
public class CommandInterfaceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static class Command implements ICommandInterfaceCommand
	{
		private final Boolean handles;

		Command(Boolean handles)
		{
			this.handles = handles;
		}

		public boolean canHandle(CommandInterfaceRequestMessage request)
		{
			return handles.booleanValue();
		}

		public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
		{
		}
	}

	@Test
	public void requestIsAnsweredThroughTheCodec() throws Exception
	{
		final HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(ServerTestEnv.freePort());
		final boolean[] once = {true};
		// Server.xml's host port query is hidden: the host port is supplied once the config is loaded
		Server.getInstance().addServerListener(new IServerNotify2()
		{
			public void onServerConfigLoaded(IServer server)
			{
				if (once[0])
					server.setCommandInterfaceHostPort(hostPort);
				once[0] = false;
			}
			public void onServerCreate(IServer server) {}
			public void onServerInit(IServer server) {}
			public void onServerShutdownStart(IServer server) {}
			public void onServerShutdownComplete(IServer server) {}
		});
		ServerTestEnv env = new ServerTestEnv(tmp.getRoot(), "citest");
		try
		{
			String expected = new CommandInterfaceResponseMessage().getProtocolStr() + " 404 " + HTTPUtils.statusCodeToStr(404) + "\r\n\r\n";
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", hostPort.getPort()), 2000);
				socket.setSoTimeout(2000);
				// a request in two writes: the decoder waits for the blank line
				socket.getOutputStream().write("GET /status HTTP/1.1\r\n".getBytes());
				socket.getOutputStream().flush();
				Thread.sleep(50);
				socket.getOutputStream().write("\r\n".getBytes());
				byte[] answer = new byte[expected.length()];
				new DataInputStream(socket.getInputStream()).readFully(answer);
				Assert.assertEquals(expected, new String(answer));
			}
		}
		finally
		{
			env.close();
		}
	}

	@Test
	public void handlerPicksTheFirstCommandThatCanHandle()
	{
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		CommandInterfaceCommandFactory.loadCommands(handler);
		// the command words are hidden, so the seven commands share one name, in the factory's order
		Assert.assertEquals(1, handler.getCommandNames().size());
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (ICommandInterfaceCommand command : handler.getCommands(handler.getCommandNames().iterator().next()))
			classes.add(command.getClass());
		Assert.assertEquals(List.of(CommandInterfaceCommandServerStop.class, CommandInterfaceCommandVHostStart.class, CommandInterfaceCommandVHostStatus.class,
				CommandInterfaceCommandVHostStop.class, CommandInterfaceCommandApplicationStart.class, CommandInterfaceCommandApplicationStatus.class,
				CommandInterfaceCommandApplicationStop.class), classes);

		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		Command refuses = new Command(false);
		Command fails = new Command(null);
		Command accepts = new Command(true);
		Command first = new Command(true);
		handler.addCommand("x", refuses);
		handler.addCommand("x", fails);
		handler.addCommand("x", accepts);
		Assert.assertSame(accepts, handler.getCommand("x", request));
		handler.addCommand("x", first, 1);
		Assert.assertSame(first, handler.getCommand("x", request));
		Assert.assertEquals(4, handler.getCommands("x").size());

		handler.addCommand("y", "com.lanteza.wms.server.NoSuchCommand");
		Assert.assertTrue(handler.getCommands("y").isEmpty());
		Assert.assertNull(handler.getCommand("y", request));
	}

	@Test
	public void vhostStartWithoutAVHostIsABadRequest()
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setPath("/");
		request.decodeMessage();
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		new CommandInterfaceCommandVHostStart().invoke(request, response);
		Assert.assertEquals(400, response.getResponseCode());
		Assert.assertNull(response.getBody());
	}

	@Test
	public void secondRequestInTheSameBufferIsDecodedFromWhereTheFirstEnded() throws Exception
	{
		final List<Object> decoded = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}
			public void flush()
			{
			}
		};
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap("GET /status HTTP/1.1\r\n\r\nPUT /a\r\n\r\n".getBytes());
		for (int i = 0; i < 2; i++)
		{
			Assert.assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in));
			Assert.assertEquals(MessageDecoderResult.OK, decoder.decode(null, in, out));
		}
		// the header lines are split on a hidden string, so what is read shows only in the bytes taken
		Assert.assertEquals(2, decoded.size());
		Assert.assertFalse(in.hasRemaining());
	}
}
