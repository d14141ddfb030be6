package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class ThreadPoolTest
{
	private static VHostWorkerThread worker()
	{
		return (VHostWorkerThread)Thread.currentThread();
	}

	private static <T> T run(ThreadPool pool, java.util.concurrent.Callable<T> job) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(job);
		pool.execute(task);
		return task.get(2, TimeUnit.SECONDS);
	}

	@Test
	public void workerThreadsForgetTheirContextAfterEachJob() throws Exception
	{
		final VHost vhost = new VHost("pooltest");
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class},
				(proxy, method, args) -> method.getName().equals("getVHost") ? vhost : null);

		// a pool without a vhost: its threads take the vhost of the job's application instance
		ThreadPool pool = new ThreadPool(null, "pooltest-");
		pool.init(1);
		try
		{
			final Thread[] thread = new Thread[1];
			Assert.assertSame(vhost, run(pool, () -> {
				thread[0] = Thread.currentThread();
				worker().setAppInstance(appInstance);
				return worker().getVHost();
			}));
			Assert.assertTrue(thread[0].getName().startsWith("pooltest-"));
			Assert.assertNull(run(pool, () -> Thread.currentThread() == thread[0] ? worker().getVHost() : vhost));
		}
		finally
		{
			pool.terminate();
		}

		// a vhost's pool keeps its vhost
		ThreadPool vhostPool = new ThreadPool(vhost, "pooltest-");
		vhostPool.init(1);
		try
		{
			run(vhostPool, () -> {
				worker().setAppInstance(appInstance);
				return null;
			});
			Assert.assertSame(vhost, run(vhostPool, () -> worker().getVHost()));
		}
		finally
		{
			vhostPool.terminate();
		}
	}

	@Test
	public void terminatedPoolRunsNothingMore() throws Exception
	{
		ThreadPool pool = new ThreadPool(null, "pooltest-");
		pool.init(2);
		final Thread[] thread = new Thread[1];
		run(pool, () -> thread[0] = Thread.currentThread());
		pool.terminate();
		final boolean[] ran = {false};
		pool.execute(() -> ran[0] = true);
		thread[0].join(2000);
		Assert.assertFalse(thread[0].isAlive());
		Assert.assertFalse(ran[0]);
		Assert.assertEquals(0, pool.getQueueSize());
	}
}
