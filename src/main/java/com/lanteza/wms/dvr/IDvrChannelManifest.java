package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * Per-channel counterpart of IDvrManifest: the same kinds of queries without a type argument, with
 * the channel's type reported by getType.
 */
public interface IDvrChannelManifest
{
	public void addToManifest(DvrManifestEntry recording);
	public List<DvrManifestEntry> purge(int firstLiveIndex);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeRange);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public void setDvrTime(long dvrTime);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntries(long timecode);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long utcOffset);
	public List<DvrManifestEntry> getLiveEntries();
	public int getNumberLiveEntries(long startTime);
	public int getNumberLiveEntries(long startTime, long endTime);
	public int getNumberRecordedEntries(long startTime);
	public int getNumberRecordedEntries(long startTC, long endTC);
	public List<DvrManifestEntry> getLiveEntries(long startTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int limit);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive);
	public long expandStartTime(long utcOffset);
	public long expandEndTime(long utcOffset);
}
