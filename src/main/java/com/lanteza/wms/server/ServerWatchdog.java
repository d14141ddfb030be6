/*
 * Background thread that calls doWatchdog on the server, sleeps for the interval in milliseconds,
 * and repeats until halt is called. halt and the loop access running only under this object's
 * monitor. The flag is checked only after each sleep, so after halt the thread completes at most
 * one more pass and sleep before it exits.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.getChars("", 100 + 118));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt() 
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 1460 / 223));
		
	    running = false;
	}

	public void run()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(44 - 32, ""));
		
		for (;;) 
		{
			try 
			{			
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 125 + 25)+server);
				// A null server skips the check, but the thread still sleeps and keeps looping.
				if(server != null)
					((Server)server).doWatchdog();
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(13 + 116, "")+interval);
				Thread.currentThread().sleep(interval);
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 472 / 112)+running);
			    synchronized(this)
			    {			    	
			    	if (!running)
			    	{
			    		if(debug)
			    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 108 - 57));
			    		break;
			    	}
			    }
			} 
			catch (InterruptedException e) 
			{
				// An interrupt only cuts the current sleep short and the loop continues, so only
				// halt ends the thread.
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.replace(29 - 10, "")+ e.toString());
			}
		}	
	}
}
