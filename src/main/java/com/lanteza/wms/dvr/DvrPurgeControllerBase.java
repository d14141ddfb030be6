package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected IDvrStreamStore store = null;
	protected long dvrWindowSize = 0;
	protected long purgeInterval = 10000;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		this.dvrWindowSize = store.getDvrStorageWindowSeconds() * 1000L;
	}

	public synchronized long getCurrentTime()
	{
		return currentDvrTime;
	}

	public synchronized long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		long purgeTime;
		synchronized (this)
		{
			this.currentDvrTime = currentDvrTime;
			purgeTime = currentDvrTime - dvrWindowSize;
			// Purge only when a window is configured, the interval has passed and the cutoff moved
			// forward. For example, a 60000 ms window at time 100000 gives cutoff 40000; the next
			// try is at 110000.
			if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime || purgeTime <= lastPurgeTime)
				return;

			lastDvrTimePurgeOccurred = currentDvrTime;
			lastPurgeTime = purgeTime;
			nextPurgeTime = currentDvrTime + purgeInterval;
		}

		// drop everything that ended before the start of the DVR window
		DvrManifestEntryRangeGroup ranges = store.getManifest().getEntriesToPurge(purgeTime);
		if (!ranges.isEmpty())
			store.getDvrManager().purgeManifestEntries(store.getStreamName(), ranges);
		store.getManifest().refreshManifest();
	}
}
