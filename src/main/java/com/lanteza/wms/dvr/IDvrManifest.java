package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Most methods take the same int type that getManifestChannel uses to select a channel manifest.
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean persist);
	public byte[] serialize(boolean skipEntries);
	public void deserialize(byte[] serializedManifest);
	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * When this is null, DvrTimeScaleUtils returns requests unconverted.
	 */
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public long getDvrTime(int type);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long timecode);
	public long expandStartTime(int type, long timecode);
	public long expandEndTime(int type, long timecode);
	public DvrManifestCodecEntry getCodecEntryForTime(long timecode);
	public DvrManifestEntry getMetadataEntryForTime(long timecode);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int limit);
	public int getNumberLiveEntries(int type, long startTimecode);
	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode);
	/**
	 * The range group returned here is the argument purgeEntries takes.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrStartTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges);
}
