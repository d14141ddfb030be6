package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of idle worker threads. Clients are assigned round robin, and the chosen worker is
 * remembered so unregister reaches it.
 */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private IdleWorkerUtil[] workers = null;
	private int nextWorker = 0;
	private Map<IIdleNotify, IdleWorkerUtil> idleClients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> idleWorkerListeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		// At least one worker is always created.
		this.workerCount = Math.max(1, workerCount);
	}

	/**
	 * Affects only workers created by a later start, as does setMinimumWaitTime.
	 */
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	/**
	 * A second start is ignored. Clients registered before start were stored with a null worker
	 * and are assigned here.
	 */
	public synchronized void start()
	{
		if (workers != null)
			return;
		workers = new IdleWorkerUtil[workerCount];
		for (int i = 0; i < workers.length; i++)
		{
			workers[i] = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			workers[i].setDaemon(true);
			workers[i].start();
			for (IIdleWorkerNotify listener : idleWorkerListeners)
				listener.onIdleWorkerCreate(workers[i]);
		}
		// Replacing values of existing keys is not a structural change, so iterating keySet stays
		// valid.
		for (IIdleNotify idleClient : idleClients.keySet())
			idleClients.put(idleClient, assign(idleClient));
	}

	/**
	 * Workers are daemon threads. Halt forgets every client, so clients must register again after
	 * a restart.
	 */
	public synchronized void halt()
	{
		if (workers == null)
			return;
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : idleWorkerListeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers = null;
		idleClients.clear();
	}

	private IdleWorkerUtil assign(IIdleNotify idleClient)
	{
		if (workers == null)
			return null;
		// Example: with 4 workers, the client that finds nextWorker at 5 goes to worker 1.
		IdleWorkerUtil worker = workers[nextWorker++ % workers.length];
		worker.registerIdleClient(idleClient);
		return worker;
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		// A duplicate registration is ignored.
		if (!idleClients.containsKey(idleClient))
			idleClients.put(idleClient, assign(idleClient));
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		IdleWorkerUtil worker = idleClients.remove(idleClient);
		if (worker != null)
			worker.unregisterIdleClient(idleClient);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		idleWorkerListeners.add(idleWorkerNotify);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		idleWorkerListeners.remove(idleWorkerNotify);
	}
}
