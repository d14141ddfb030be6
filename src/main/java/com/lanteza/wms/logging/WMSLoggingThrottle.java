package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLogTime = 0;

	/**
	 * Returns true at most once per interval (1000 ms); a refused call does not move the window.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (now - lastLogTime < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}
