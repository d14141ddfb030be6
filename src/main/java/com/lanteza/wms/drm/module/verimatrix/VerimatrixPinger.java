/*
 * Runs as a background thread that calls the module's ping every interval milliseconds, four
 * seconds by default, until doStop clears the running flag. The module must be set, or each pass
 * only sleeps; an exception from ping or sleep is logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 1000 * 4;

	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				if (module != null)
					module.ping();

				Thread.currentThread().sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.replace(56 - 25, "") + e.toString());
			}
			
			// The flag is read only after a ping and its sleep, so a stop can take up to one full
			// interval to end the loop.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}

	}
}
