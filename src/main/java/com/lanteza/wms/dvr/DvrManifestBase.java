package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One channel per type in a TreeMap, so iteration and serialize always go in ascending type order:
 * 0, 8, 9, 18, 998, 999.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	// 0: onMetadata, 8: audio, 9: video, 18: data, 998: time map, 999: codec
	private final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	private final DvrTimeMap timeMap = new DvrTimeMap();
	protected boolean manifestRefreshDisabled = false;

	private int nextChunkIndex = 0;
	private int nextTimeMapIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;

	public DvrManifestBase(IDvrStreamStore store)
	{
		for (int type : new int[] {0, 8, 9, 18, 999})
			channels.put(type, new DvrChannelManifest(type, false, 1, 0));
		// Type 998 is left out of the loop above so that its channel is the same object that
		// getTimeMap returns.
		channels.put(998, timeMap);

		if (store != null)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(store.getContextStr());
		}
	}

	public void initialize()
	{
	}

	public void refreshManifest()
	{
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	/**
	 * With persist the entries go through addToManifest, which a subclass can override; otherwise
	 * they go to addEntries directly.
	 */
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		for (Integer type : channels.keySet())
		{
			List<DvrManifestEntry> entries = manifest.getRecordedEntries(type);
			if (persist)
				addToManifest(entries);
			else
				addEntries(entries);
		}
	}

	/**
	 * A null list is ignored, and entries of a type with no channel are skipped without updating
	 * any counter.
	 */
	protected void addEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel == null)
				continue;

			channel.addToManifest(entry);
			updateNextIndex(entry);
		}
	}

	/**
	 * Each counter stays one past the highest index seen and never goes down. For example, indices
	 * 4 then 2 leave it at 5. Types 8, 9 and 18 share the chunk counter.
	 */
	private final synchronized void updateNextIndex(DvrManifestEntry entry)
	{
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, next);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, next);
				break;
			default:
				nextChunkIndex = Math.max(nextChunkIndex, next);
				break;
		}
	}

	/**
	 * Layout: version byte, channel count, then a length and the bytes for each channel.
	 */
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try
		{
			os.writeByte(1); // version
			os.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] buffer = channel.serialize(skipEntries);
				os.writeInt(buffer.length);
				os.write(buffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] serializedManifest)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(serializedManifest);
			bb.get(); // version
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				byte[] buffer = new byte[bb.getInt()];
				bb.get(buffer);

				// a channel starts with its version byte and type
				DvrChannelManifest channel = channels.get(ByteBuffer.wrap(buffer).getInt(1));
				// The blob has already been consumed, so skipping an unknown type keeps the reader
				// aligned for the next channel.
				if (channel == null)
					continue;

				channel.deserialize(buffer);
				// Only the last entry updates the counters, which relies on indices rising within
				// a channel.
				DvrManifestEntry lastEntry = channel.getLastRecordedEntry();
				if (lastEntry != null)
					updateNextIndex(lastEntry);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("deserialize: " + e.toString());
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	/**
	 * Channels 0, 8, 9 and 18 are always created by the constructor, so these lookups never return
	 * null.
	 */
	public boolean hasVideo()
	{
		return !channels.get(9).isEmpty();
	}

	public boolean hasAudio()
	{
		return !channels.get(8).isEmpty();
	}

	public boolean hasData()
	{
		return !channels.get(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channels.get(0).isEmpty();
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	/**
	 * type must be one of the six channel types; any other type gives a null channel and a
	 * NullPointerException.
	 */
	public long getDvrTime(int type)
	{
		return channels.get(type).getDvrTime();
	}

	public long getRecordedDuration(int type)
	{
		return channels.get(type).getRecordedDuration();
	}

	public long getClosestStartTime(int type, long timecode)
	{
		return channels.get(type).getClosestStartTime(timecode);
	}

	public long expandStartTime(int type, long timecode)
	{
		return channels.get(type).expandStartTime(timecode);
	}

	public long expandEndTime(int type, long timecode)
	{
		return channels.get(type).expandEndTime(timecode);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long timecode)
	{
		return (DvrManifestCodecEntry)channels.get(999).getRecordedEntryStartingBeforeTime(timecode, true);
	}

	public DvrManifestEntry getMetadataEntryForTime(long timecode)
	{
		return channels.get(0).getRecordedEntryStartingBeforeTime(timecode, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		return channels.get(type).getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		return channels.get(type).getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return channels.get(type).getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		return channels.get(type).getRecordedEntryByTimeKey(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		return channels.get(type).getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode)
	{
		return channels.get(type).getRecordedEntries(startTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		return channels.get(type).getRecordedEntries(startTimecode, endTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit)
	{
		return channels.get(type).getRecordedEntriesWithLimit(startTimecode, limit);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		return channels.get(range.getType()).getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTimecode)
	{
		return channels.get(type).getLiveEntries(startTimecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int limit)
	{
		return channels.get(type).getLiveEntriesWithLimit(startTimecode, limit);
	}

	public int getNumberLiveEntries(int type, long startTimecode)
	{
		return channels.get(type).getNumberLiveEntries(startTimecode);
	}

	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		return channels.get(type).getNumberRecordedEntries(startTimecode, endTimecode);
	}

	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrStartTime)
	{
		DvrManifestEntryRangeGroup ranges = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			// chunks end before the start time; the time map, codec and metadata entry in force at the start are kept
			int type = channel.getType();
			boolean keepLast = (type == 0 || type == 998 || type == 999);
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(dvrStartTime, keepLast);
			// Channels with nothing to purge add no range.
			if (!range.isEmpty())
				ranges.addRange(range);
		}
		return ranges;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// A null group returns an empty list. Ranges whose type has no channel are skipped.
		if (ranges == null)
			return purged;

		for (DvrManifestEntryRange range : ranges.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}
}
