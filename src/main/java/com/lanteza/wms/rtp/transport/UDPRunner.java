package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// hands received datagrams to their handler on the executor, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress address = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		Message(SocketAddress address, IUDPMessageHandler handler, Object message)
		{
			this.address = address;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * True while a drain is scheduled or running. Only one run() is active at a time, which keeps
	 * messages in order.
	 */
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		boolean start = false;
		synchronized(queue)
		{
			queue.add(new Message(address, handler, message));
			if (!running)
			{
				running = true;
				start = true;
			}
		}
		if (!start)
			return;
		try
		{
			// With no executor, or one that throws on execute, the caller's thread drains the
			// queue.
			if (executor == null)
				run();
			else
				executor.execute(this);
		}
		catch (Exception e)
		{
			run();
		}
	}

	public void run()
	{
		while (true)
		{
			Message msg = null;
			synchronized(queue)
			{
				msg = queue.poll();
				if (msg == null)
				{
					// Cleared under the same lock as the poll, so a message added concurrently
					// always starts a new drain.
					running = false;
					return;
				}
			}
			try
			{
				// A failing handler is logged and the loop moves on to the next message.
				msg.handler.handleMessage(msg.address, msg.message);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}
