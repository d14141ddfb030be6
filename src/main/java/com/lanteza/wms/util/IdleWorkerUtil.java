/*
 * Runs a background thread that calls onIdle on each registered client, aiming for one full pass
 * every pollFreq milliseconds. halt, registerIdleClient and unregisterIdleClient all synchronize
 * on the instance. run copies the client list under that same lock, so clients can be added or
 * removed while a pass is in progress. After each pass the thread records timing statistics and
 * sleeps for the rest of the period, but never for less than the minimum wait.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100; // milliseconds
	private int minimumWaitTime = 5; // milliseconds

	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();

	/**
	 * Timing statistics in milliseconds, written only by the running thread after each pass.
	 * fellBehindCount counts passes that overran the poll period.
	 */
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;

	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(Base64.getChars("",32 + 4)+index);
		this.index = index;
		this.pollFreq=pollFreq;
		this.minimumWaitTime=minimumWaitTime;
	}

	/**
	 * Only clears the flag. The loop checks it after each client, after each pass and after each
	 * sleep, and a sleep in progress is not interrupted, so the thread can take up to one wait
	 * interval to exit.
	 */
	public synchronized void halt()
	{
		running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while (true)
		{
			List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
			try
			{
				clients.clear();
				// Taking a snapshot under the lock lets onIdle callbacks register or unregister
				// clients without changing the list being iterated.
				synchronized (this)
				{
					clients.addAll(idleClients);
				}

				long startTime = System.currentTimeMillis();
				for (IIdleNotify client : clients)
				{
					if (client == null)
						continue;
					try
					{
						// Every client in a pass receives the same start timestamp. A client that
						// throws is logged, and the rest of the pass still runs.
						client.onIdle(startTime);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.getChars("",78 + 27) + ex.toString());
					}
					if (!running)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - startTime);

				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// Example with pollFreq 100 and minimum 5: a 30 ms pass sleeps 70 ms. A 97 ms pass
				// gives 3, which is below the minimum, so fellBehindCount rises and the thread
				// sleeps 5 ms. A 150 ms pass gives -50 and is also raised to 5.
				int wakeupOffset = pollFreq - lastProcessingTime;
				int min = getMinimumWaitTime();
				if (wakeupOffset < min)
				{
					fellBehindCount++;
					wakeupOffset = min;
				}

				if (running == false)
					break;

				clients.clear();

				if (wakeupOffset > 0)
					sleep(wakeupOffset);

				if (running == false)
					break;

			}
			catch (InterruptedException e)
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.getChars("",30 - -29) + e.toString());
			}
		}
	}
}
