package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IOScheduler
{
	private ExecutorService executor = null;

	/**
	 * A pool size below 1 is raised to 1.
	 */
	public void init(int poolSize)
	{
		executor = Executors.newFixedThreadPool(Math.max(1, poolSize));
	}

	public void executeRaw(Runnable request)
	{
		executor.execute(request);
	}

	/**
	 * Queued tasks still run after shutdown. executeRaw fails before init and after terminate,
	 * because executor is null.
	 */
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}
}
