package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class IdleWorkersUtilTest
{
	private IdleWorkersUtil workers = new IdleWorkersUtil();
	private List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
	private List<IdleWorkerUtil> destroyed = new ArrayList<IdleWorkerUtil>();

	private static class Client implements IIdleNotify
	{
		final AtomicInteger calls = new AtomicInteger();
		volatile Thread thread = null;

		public void onIdle(long currentTime)
		{
			thread = Thread.currentThread();
			calls.incrementAndGet();
		}

		void await(int count) throws InterruptedException
		{
			for (int i = 0; i < 200 && calls.get() < count; i++)
				Thread.sleep(10);
			Assert.assertTrue(calls.get() >= count);
		}
	}

	public IdleWorkersUtilTest()
	{
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		workers.setMinimumWaitTime(1);
		workers.addIdleWorkerListener(new IIdleWorkerNotify()
		{
			public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
			{
				created.add(idleWorker);
			}

			public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
			{
				destroyed.add(idleWorker);
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		workers.halt();
		for (IdleWorkerUtil worker : created)
		{
			worker.join(2000);
			Assert.assertFalse(worker.isAlive());
		}
	}

	@Test
	public void registeredClientsAreCalledUntilHalt() throws Exception
	{
		Client early = new Client();
		workers.registerIdleClient(early);
		workers.start();
		Assert.assertEquals(2, created.size());
		Client late = new Client();
		workers.registerIdleClient(late);

		early.await(3);
		late.await(3);
		// clients are spread over the workers, a client registered before the start included
		Assert.assertNotSame(early.thread, late.thread);
		Assert.assertTrue(created.contains(early.thread) && created.contains(late.thread));

		workers.halt();
		Assert.assertEquals(created, destroyed);
		for (IdleWorkerUtil worker : created)
		{
			worker.join(2000);
			Assert.assertFalse(worker.isAlive());
		}
	}

	@Test
	public void unregisteredClientIsNoLongerCalled() throws Exception
	{
		workers.start();
		Client client = new Client();
		workers.registerIdleClient(client);
		workers.registerIdleClient(new Client());
		client.await(1);
		workers.unregisterIdleClient(client);

		// the next client goes to the same worker; once it is called, the worker's rounds leave the first out
		Client probe = new Client();
		workers.registerIdleClient(probe);
		probe.await(1);
		Assert.assertSame(client.thread, probe.thread);
		int calls = client.calls.get();
		probe.await(3);
		Assert.assertEquals(calls, client.calls.get());
	}
}
