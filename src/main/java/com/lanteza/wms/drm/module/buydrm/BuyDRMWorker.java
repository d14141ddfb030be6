/*
 * Runs module.doWork() again and again with a pause of interval milliseconds between calls until
 * stopWorker clears running. The flag is checked under the lock both before the work and before
 * the pause. A stop therefore takes effect once the current doWork returns. Exceptions from doWork
 * and from the pause are logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized (this)
		{
			running = false;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (running == false)
					break;
			}
			try
			{
				module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.replace(-61 - 36, "") + e.toString());
			}

			synchronized (this)
			{
				if (running == false)
					break;
			}
			try
			{
				Thread.currentThread();
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.getChars("", 809 / 118) + e.toString());
			}

		}
	}
}
