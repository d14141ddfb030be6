package com.lanteza.wms.rtp.transport;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class UDPRunnerTest
{
	static final SocketAddress FROM = new InetSocketAddress("127.0.0.1", 5004);

	/**
	 * Counts overlapping handleMessage calls; maxActive above 1 would mean concurrent handling.
	 */
	class RecordingHandler implements IUDPMessageHandler
	{
		List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
		AtomicInteger active = new AtomicInteger();
		int maxActive = 0;
		CountDownLatch done = null;

		public void handleMessage(SocketAddress address, Object message)
		{
			int now = active.incrementAndGet();
			synchronized(this)
			{
				maxActive = Math.max(maxActive, now);
			}
			Assert.assertEquals(FROM, address);
			messages.add(message);
			// Throws before the decrement and countDown, so only tests that check neither use
			// "fail".
			if (message.equals("fail"))
				throw new IllegalStateException();
			// Yielding widens the window in which an overlap would show.
			Thread.yield();
			active.decrementAndGet();
			if (done != null)
				done.countDown();
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	@Test
	public void withoutExecutorMessagesAreHandledInlineAndInOrder()
	{
		final UDPRunner runner = new UDPRunner();
		final RecordingHandler handler = new RecordingHandler();
		IUDPMessageHandler reentering = new RecordingHandler()
		{
			public void handleMessage(SocketAddress address, Object message)
			{
				// a message arriving while one is handled waits for it to finish
				runner.handleMessage(address, handler, "second");
				handler.handleMessage(address, "first");
			}
		};
		runner.handleMessage(FROM, reentering, "x");
		Assert.assertEquals(Arrays.asList("first", "second"), handler.messages);
	}

	@Test
	public void failingHandlerDoesNotStopTheQueue()
	{
		UDPRunner runner = new UDPRunner();
		RecordingHandler handler = new RecordingHandler();
		runner.handleMessage(FROM, handler, "fail");
		// The handler's exception must not escape handleMessage, or this line would not be
		// reached.
		runner.handleMessage(FROM, handler, "after");
		Assert.assertEquals(Arrays.asList("fail", "after"), handler.messages);
	}

	@Test
	public void withExecutorMessagesAreHandledOneAtATimeInOrder() throws Exception
	{
		ExecutorService executor = Executors.newFixedThreadPool(4);
		try
		{
			UDPRunner runner = new UDPRunner();
			runner.setExecutor(executor);
			RecordingHandler handler = new RecordingHandler();
			handler.done = new CountDownLatch(500);
			List<Object> sent = new ArrayList<Object>();
			for (int i = 0; i < 500; i++)
			{
				sent.add(i);
				runner.handleMessage(FROM, handler, i);
			}
			Assert.assertTrue(handler.done.await(5, TimeUnit.SECONDS));
			Assert.assertEquals(sent, handler.messages);
			// Four pool threads, yet only one message is ever handled at a time, in send order.
			Assert.assertEquals(1, handler.maxActive);
		}
		finally
		{
			executor.shutdownNow();
		}
	}

	@Test
	public void rejectingExecutorFallsBackToInline()
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// A shut-down executor rejects tasks, so the message is handled on the calling thread
		// before handleMessage returns.
		executor.shutdown();
		UDPRunner runner = new UDPRunner();
		runner.setExecutor(executor);
		RecordingHandler handler = new RecordingHandler();
		runner.handleMessage(FROM, handler, "m");
		Assert.assertEquals(Arrays.asList("m"), handler.messages);
	}
}
