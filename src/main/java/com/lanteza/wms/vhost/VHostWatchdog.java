/*
 * Runs a loop on its own thread that calls doWatchdog on one VHost, sleeps intervalMs, and repeats
 * until halt clears the running flag.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchedVHost = null;
	/**
	 * Always replaced by the constructor argument; the gap between passes is this sleep plus the
	 * time doWatchdog takes.
	 */
	private int intervalMs = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost watchedVHost, int intervalMs)
	{
		super(watchedVHost);
		this.watchedVHost = watchedVHost;
		this.intervalMs = intervalMs;
	}

	/**
	 * Synchronized with the check in run so the loop thread sees the change; the loop stops only
	 * after finishing its current pass and sleep.
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(722/180,""));

		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;	
	}
	
	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(606/116,""));
		// doWatchdog runs before running is checked, so a watchdog halted before it starts still
		// does one pass.
		while(true)
		{
		    try {
		    	if (debug)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(43*25,"")+watchedVHost);
		    	// Counts passes started, including ones whose doWatchdog throws.
		    	runCount++;
		    	if (watchedVHost != null)
		    		watchedVHost.doWatchdog();

		    	if (debug)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(47*49,"")+intervalMs);
		            Thread.currentThread();
					Thread.sleep(intervalMs);
		    	if (debug)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(355/78,"")+running);
		    	synchronized(this)
		    	{
		    		if (!running)
		    			break;
		    	}
		    }
		    catch (Exception s) {
		    	if (debug)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.replace(6-33,"")+s.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(73+95,""));
	}
}
