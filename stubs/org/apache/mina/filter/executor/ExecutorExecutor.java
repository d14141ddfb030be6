package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

// Stand-in for the library variant's executor wrapper, written from its callers: hands each task on to the given executor.
public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
