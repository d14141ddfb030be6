/*
 * Wraps a fixed-size thread pool whose workers are VHostWorkerThreads constructed with one virtual
 * host. init must run before work is submitted. Until then execute and terminate do nothing, while
 * getActiveCount and getQueueSize assume that init has created the executor and queue.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.getChars("", 114 - 21);
	private int threadCount = 0;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	/**
	 * Core and maximum size are equal, so the pool holds threadPoolSize threads, and the unbounded
	 * queue takes all further tasks.
	 */
	@NoMBean
	public void init(int threadPoolSize)
	{
		int maxPoolSize = threadPoolSize;
		long keepAliveTime = 5000;

		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				
				try
				{
					// Each thread is given the vhost and runs at the highest priority. Its name is
					// the prefix plus a counter that starts at 1 and is never reset, so a second
					// init continues the numbering.
					t = new VHostWorkerThread(r, vhost);
					t.setPriority(Thread.MAX_PRIORITY);
					t.setName(threadNamePrefix + "" + (++threadCount));
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars("", 112 + 19) + ex.toString());
				}
				
				// If construction failed, null is returned after the failure is logged.
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars("", 415 / 115));
				return t;
			}
		}
		
		SimpleThreadFactory  threadFactory = new SimpleThreadFactory();

		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(maxPoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(threadFactory);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// shutdown lets queued tasks finish but accepts no new ones.
				executor.shutdown();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.replace(295 / 72, "") + ex.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try
			{
				// Rejections, for example after terminate, are caught and logged rather than
				// thrown to the caller.
				executor.execute(r);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.replace(100 - 90, "") + ex.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
