package com.lanteza.wms.vhost;

/**
 * Implemented by worker threads that reset their per-task state; ThreadPoolExecutorReinit calls it
 * after each task.
 */
public interface IWorkerThreadClear
{
	public void clear();
}
