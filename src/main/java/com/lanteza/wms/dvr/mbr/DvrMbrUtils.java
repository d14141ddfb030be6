package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Returns PACKET_TIME unless a store's packet times are not increasing, in which case UTC_TIME is returned.
	 * 
	 * @param stores
	 * @return TimeScale
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for(IDvrStreamStore store: stores)
		{
			if (store == null)
				continue;
			if (!arePacketTimesIncreasing(store))
			{
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}

	/**
	 * Returns the store from the specified list with the earliest start time of the specified time scale.
	 * 
	 * @param timeScale DvrTimeScale
	 * @param stores List of IDvrStreamStores to compare.
	 * @return
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		long earliestTime = -1L;
		IDvrStreamStore earliestStore = null;
		for(IDvrStreamStore store: stores)
		{
			if (store == null)
				continue;
			long storeStartTime = getEarliestStartTime(timeScale, store);
			if (storeStartTime != -1 && (earliestStore == null || storeStartTime < earliestTime))
			{
				earliestTime = storeStartTime;
				earliestStore = store;
			}
		}
		return earliestStore;
	}

	/**
	 * Returns the earliest start time for this store according to the specified time scale.
	 * 
	 * @param timeScale Use this time scale
	 * @param store
	 * @return
	 */
	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry earliestEntry = getEarliestEntry(timeScale, store);
		if (earliestEntry == null)
			return -1L;
		return getStartTimeForScale(timeScale, earliestEntry);
	}

	/**
	 * Returns the earlier of the first audio and first video manifest entries.
	 * 
	 * @param timeScale to compare entries
	 * @param store
	 * @return
	 */
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry earliestEntry = null;
		long earliestTimecode = -1L;
		long videoTimecode = -1L;
		long audioTimecode = -1L;
		if (store == null)
			return earliestEntry;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return earliestEntry;
		
		if (manifest.hasAudio())
		{
			// 8 = audio entries
			DvrManifestEntry audioEntry = manifest.getFirstEntry(8);
			if (audioEntry != null)
			{
				audioTimecode = getStartTimeForScale(timeScale, audioEntry);
				if (audioTimecode != -1L)
				{
					earliestEntry = audioEntry;
					earliestTimecode = audioTimecode;
				}
			}
		}
		if (manifest.hasVideo())
		{
			// 9 = video entries
			DvrManifestEntry videoEntry = manifest.getFirstEntry(9);
			if (videoEntry != null)
			{
				videoTimecode = getStartTimeForScale(timeScale, videoEntry);
				if (videoTimecode != -1L && (earliestTimecode == -1L || videoTimecode < earliestTimecode))
				{
					earliestTimecode = videoTimecode;
					earliestEntry = videoEntry;
				}
			}
		}
		return earliestEntry;
	}
	
	private static long getStartTimeForScale(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry mEntry)
	{
		if (mEntry == null)
			return -1L;
		
		switch(timeScale)
		{
		case DVR_TIME:
			return mEntry.getStartTimecode();
			
		case PACKET_TIME:
			return mEntry.getPacketStartTime();
			
		case UTC_TIME:
			return mEntry.getUtcStartTime();
		}
		return -1L;
	}
	
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;
		
		return isTimeMapIncreasing(manifest.getTimeMap());
	}
	
	private static boolean isTimeMapIncreasing(IDvrTimeMap map)
	{
		if (map == null)
			return true;
		List<TimeMapRecord> tmapRecords = map.getTimeMap();
		if (CollectionUtils.isEmpty(tmapRecords))
			return true;
		if (tmapRecords.size() < 2)
			return true;
		
		long lastTime = tmapRecords.get(0).packetTimecode;
		for (int i = 1; i < tmapRecords.size(); i++)
		{
			long curTime = tmapRecords.get(i).packetTimecode;
			if (curTime <= lastTime)
				return false;
			lastTime = curTime;
		}
		return true;
	}
}
