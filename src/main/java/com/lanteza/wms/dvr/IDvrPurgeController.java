package com.lanteza.wms.dvr;

/**
 * Tracks purge timing for one store, the one that init binds it to.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public long getLastPurgeTime();
	public void setCurrentDvrTime(long currentDvrTime);
}
