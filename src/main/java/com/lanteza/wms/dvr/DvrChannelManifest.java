/*
 * Keeps an in-memory catalogue of a channel's DVR recording entries, stored twice: once by segment
 * index and once by start timecode, with both maps changed together under the object's monitor.
 * Entries come in through addToManifest and leave through purge or remove. Queries split into
 * "recorded" views over every stored entry and "live" views. Live views begin at firstDvrStart or
 * firstIndexOffset, which purge sets, and they leave out the newest shortenCount entries when
 * supportsPlaylistShorter is true. serialize and deserialize write and read the settings plus the
 * recorded entries in one fixed big-endian layout that both must follow field for field.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
	/**
	 * Holds the class, not a logger; each error path fetches a logger for it from
	 * WMSLoggerFactory.
	 */
	private static final Class<DvrChannelManifest> LOGGER = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;
	
	/**
	 * Number of entries that purge keeps before the first live index; set by the constructor and
	 * replaced by deserialize.
	 */
	private int retainCount = 10;
	/**
	 * How many of the newest entries the live views and getLastLiveEntry leave out when
	 * supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;
	/**
	 * Stop timecode of the entry added most recently, whatever its position in time; setDvrTime
	 * can overwrite it.
	 */
	protected long dvrTime = 0;
	protected int type = 0;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start of the live window in timecode terms, taken by purge from the entry at
	 * firstLiveIndex+1; it is the lower bound of every live time query and stays 0 until purge or
	 * deserialize sets it.
	 */
	private long firstDvrStart = 0;
	/**
	 * First live index; getFirstIndex takes the larger of this value and the smallest stored
	 * index.
	 */
	private int firstIndexOffset = 0;
	/**
	 * Used only as context in log messages.
	 */
	protected String contextStr = "";

	/**
	 * Keyed by start timecode, so an entry whose start matches an existing one replaces it here
	 * while indexMap keeps both; isEmpty looks only at this map.
	 */
	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>(); 
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	@Override
	public void addToManifest(DvrManifestEntry recording)
	{
		long startTimecode = recording.getStartTimecode();
		Integer recordingIndex = Integer.valueOf(recording.getIndex());
		putEntry(recordingIndex, startTimecode, recording);
	}
	
	/**
	 * Both maps are written in one synchronized block, so no reader sees an entry in one map but
	 * not the other; dvrTime takes this entry's stop even when an earlier entry is added late.
	 */
	private final void putEntry(Integer index, Long timecode, DvrManifestEntry recording)
	{
		synchronized (this)
		{
			indexMap.put(index, recording);
			timecodeMap.put(timecode, recording);
			this.dvrTime = recording.getStopTimecode();
		}
	}
	
	@Override
	public synchronized List<DvrManifestEntry> purge(int firstLiveIndex)
	{
		List<DvrManifestEntry> entryRemoveList = new ArrayList<DvrManifestEntry>();
		
		DvrManifestEntryRange removalRange = new DvrManifestEntryRange(this.type);

		try
		{
			// On an empty indexMap firstKey throws NoSuchElementException; the catch below logs it
			// and an empty list is returned.
			int startIndex = indexMap.firstKey().intValue();
			
			// The offset moves even when no entry exists at firstLiveIndex+1, while firstDvrStart
			// keeps its old value in that case.
			this.firstIndexOffset = firstLiveIndex+1;
			DvrManifestEntry dvrManifestEntry = indexMap.get(this.firstIndexOffset);
			if (dvrManifestEntry != null)
			{
				this.firstDvrStart = dvrManifestEntry.dvrStart;
			}
			else
			{
				// No entry at the new live start means nothing is removed.
				return entryRemoveList;
			}

			// retain past manifest records relative the first live index
			int endIndex = firstLiveIndex-retainCount-1;

			// endIndex below 0 means too few entries have been recorded to drop any; startIndex
			// above endIndex means the older entries are already gone.
			if (startIndex <= endIndex && endIndex >= 0)
			{
				removalRange = new DvrManifestEntryRange(this.type, startIndex, endIndex);
				return remove(removalRange);
			}

			return entryRemoveList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",772/147), Base64.getChars("",-16-19), contextStr, Integer.valueOf(this.type), Integer.valueOf(firstLiveIndex), e.getMessage()), e);
			e.printStackTrace();
		}
		
		return entryRemoveList;
	}

	@Override
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeRange)
	{
		List<DvrManifestEntry> removedList = new ArrayList<DvrManifestEntry>();
		
		try
		{
			// A null or empty range removes nothing and returns an empty list.
			if (removeRange == null || removeRange.isEmpty())
				return removedList;
			
			synchronized (this)
			{
				// getIndexSubMap returns a new TreeMap holding both ends of the range, so removing
				// from indexMap inside the loop does not disturb this iteration.
				SortedMap<Integer, DvrManifestEntry> subMap = getIndexSubMap(removeRange.getStartIndex(), removeRange.getEndIndex());
				Collection<DvrManifestEntry> entries = subMap.values();
	
				for (DvrManifestEntry entry : entries)
				{
					removedList.add(entry);
					// The entry is returned to the caller and also taken out of both maps.
					removeEntry(entry);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(1037/157, ""), com.lanteza.io.FileChunk.replace(88-42, ""), contextStr, e.getMessage()), e);
		}

		return removedList;
	}
	
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			// A null entry is ignored.
			if (entry == null)
				return;
			
			synchronized (this)
			{
				int index = entry.getIndex();
				long startTimecode = entry.getStartTimecode();
				
				indexMap.remove(Integer.valueOf(index));
				// Removes whatever is stored under this start timecode, keyed by the entry's own
				// getStartTimecode.
				timecodeMap.remove(Long.valueOf(startTimecode));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",553/125), Base64.getChars("",87-49), contextStr, entry, e.getMessage()), e);
		}
	}
	
	@Override
	public boolean isEmpty()
	{
		return timecodeMap.isEmpty();
	}
	
	@Override
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	@Override
	public int getType()
	{
		return type;
	}
	
	@Override
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	@Override
	public int getLastRecordedIndex() 
	{
		if (indexMap.isEmpty())
			return 0;
		
		return indexMap.lastKey().intValue();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Copies indices 0 and above in index order; the result is a fresh list that later
				// changes to the manifest do not affect.
				SortedMap<Integer, DvrManifestEntry> recordedIndexMap = getRecordedIndexMap();
				Collection<DvrManifestEntry> values = recordedIndexMap.values();
				list.addAll(values);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",-36+62), Base64.getChars("",93+12), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Both ends are inclusive; firstIndex greater than lastIndex yields an empty list.
				SortedMap<Integer, DvrManifestEntry> recordedIndexMap = getIndexSubMap(firstIndex, lastIndex);
				Collection<DvrManifestEntry> values = recordedIndexMap.values();
				list.addAll(values);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(6 - -48, ""), com.lanteza.io.FileChunk.replace(7-46, ""), contextStr, Integer.valueOf(this.type), Integer.valueOf(firstIndex), Integer.valueOf(lastIndex), e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return list;
	}
	
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// This is a read-only view backed by indexMap, so later adds and removes show through it.
		return Collections.unmodifiableMap(indexMap);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime)
	{
		DvrManifestEntry result = null;
		synchronized (this)
		{
			// Exact match on start timecode only; any other time returns null.
			result = timecodeMap.get(startTime);
		}
		return result;
	}
	
	private final DvrManifestEntry getEntryAtOrBefore(long offset)
	{
		DvrManifestEntry foundEntry = null;
		synchronized (this)
		{
			try
			{
				// First try an exact match on a start timecode, then fall back to the entry with
				// the greatest start below the offset. Example: with starts 0, 2000 and 4000, an
				// offset of 3000 finds the entry starting at 2000.
				foundEntry = timecodeMap.get(offset);	// is the offset the start time of a entry? 

				if (foundEntry == null)
				{
					// When no start lies below the offset, lastKey throws NoSuchElementException,
					// the catch swallows it and null is returned.
					Long closestKey = timecodeMap.headMap(offset).lastKey();
					foundEntry = timecodeMap.get(closestKey);
				}
			}
			catch (Exception e)
			{
				// fine to ignore
			}
		}
		return foundEntry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry result = null;
		synchronized (this)
		{
			try
			{
				result = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(1044/168, ""), Base64.getChars("",5*9), contextStr, Integer.valueOf(this.type), Integer.valueOf(index), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{		
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				// Copy of the entries starting before timecode, plus the one starting exactly at
				// it when inclusive is true; the latest of these is returned, or null if none
				// qualify.
				SortedMap<Long, DvrManifestEntry> map = getTimeHeadMap(timecode, inclusive);
				if (!map.isEmpty())
				{
					Long key = map.lastKey();
					entry = map.get(key.longValue());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",35*57), com.lanteza.io.FileChunk.replace(849/206, ""), contextStr, Integer.valueOf(this.type), Long.valueOf(timecode), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long timecode)
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Entries whose start is at or after timecode, in time order, regardless of the
				// live window.
				SortedMap<Long, DvrManifestEntry> recordedTimeMapTail = getRecordedTimeMapTail(timecode, true);
				list.addAll(recordedTimeMapTail.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(-49-58, ""), Base64.getChars("",-10-41), contextStr, Integer.valueOf(this.type), Long.valueOf(timecode), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				// Half-open window: a start equal to startTimecode is included and a start equal
				// to endTimecode is excluded.
				SortedMap<Long, DvrManifestEntry> recordedTimeSubMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				list.addAll(recordedTimeSubMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",299/87), Base64.getChars("",91+21), contextStr, Integer.valueOf(this.type), Long.valueOf(startTimecode), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTC, boolean includeStartTC, long endTC, boolean includeEndTC)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{

				// startTC greater than endTC returns an empty map. TreeMap.subMap covers the range
				// from start up to but not including end, so the start is removed and the end
				// added separately according to the flags.
				if (startTC <= endTC)
				{
					subMap.putAll(timecodeMap.subMap(startTC, endTC));
					
					if (!includeStartTC && subMap.containsKey(Long.valueOf(startTC)))
						subMap.remove(Long.valueOf(startTC));			
					
					if (includeEndTC)
					{
						DvrManifestEntry entry = timecodeMap.get(endTC);
						if (entry != null)
							subMap.put(endTC, entry);
					}
				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(-5 - -6, ""), Base64.getChars("",51*23), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> recordedEntries = getRecordedEntries(startTime);
				// The limit is capped at the list size. Because the sublist is a view of a list
				// built just for this call, the caller does not share state with the manifest. A
				// negative limit makes subList throw, and the catch returns the empty list.
				list = recordedEntries.subList(0, Math.min(recordedEntries.size(), limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",66+53), Base64.getChars("",21*61), contextStr, Integer.valueOf(this.type), Long.valueOf(startTime), Integer.valueOf(limit), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public long getRecordedDuration()
	{
		long result = -1;
		
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				// Example: a first entry starting at 0 and a last entry stopping at 60000 give
				// 60000; -1 remains when either entry is missing.
				if (firstEntry != null && lastEntry != null)
					result = lastEntry.getStopTimecode()-firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(31-33, ""), com.lanteza.io.FileChunk.replace(-52 - -60, ""), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}
	

	@Override
	public long getLiveDuration()
	{
		long result = -1;
		
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastLiveEntry = getLastLiveEntry();
				// Measures only up to the last live entry, so when shortening is on, the newest
				// shortenCount entries are left out of the span.
				if (firstEntry != null && lastLiveEntry != null)
					result = lastLiveEntry.getStopTimecode()-firstEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(98-76, ""), com.lanteza.io.FileChunk.replace(131/34, ""), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public long getClosestStartTime(long utcOffset)
	{
		long closest = utcOffset;
		
		synchronized (this)
		{
			try
			{
				// With nothing stored, the requested time is returned unchanged.
				if (timecodeMap.isEmpty())
					return utcOffset;
				
				// Ceiling is the smallest start at or after utcOffset; when none exists, tailMap
				// is empty, firstKey throws, and the last key stays as the default.
				long ceiling = timecodeMap.lastKey().longValue();
				try
				{
					ceiling = timecodeMap.tailMap(utcOffset).firstKey().longValue(); 
				}
				catch(Exception e)
				{
					// fine to ignore
				}
				
				// Floor is the largest start strictly below utcOffset; when none exists, the first
				// key stays as the default.
				long floor = timecodeMap.firstKey().longValue();
				try
				{
					floor = timecodeMap.headMap(utcOffset).lastKey().longValue(); 
				}
				catch(Exception e)
				{
					// fine to ignore
				}
				
				long rightDelta = Math.abs(utcOffset-ceiling);
				long leftDelta = Math.abs(utcOffset-floor);
				
				// A tie goes to the ceiling. Example: with starts 1000 and 3000, an offset of 2000
				// has both deltas at 1000 and picks 3000, while an offset of 1500 (left 500, right
				// 1500) picks 1000.
				if (rightDelta == 0 || rightDelta <= leftDelta)
					closest = ceiling;
				else
					closest = floor;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(47*19, ""), Base64.getChars("",-41-1), contextStr, Integer.valueOf(this.type), Long.valueOf(utcOffset), e.getMessage()), e);
				e.printStackTrace();
			}
		}
	
		return closest;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				// Starts at firstIndexOffset and has the newest shortenCount indices removed when
				// shortening is on.
				SortedMap<Integer, DvrManifestEntry> liveIndexMap = getLiveIndexMap();
				Collection<DvrManifestEntry> values = liveIndexMap.values();
				list.addAll(values);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(59*35, ""), com.lanteza.io.FileChunk.replace(57*57, ""), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	public List<DvrManifestEntry> getLiveTailEntries(int firstEntryIndex)
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				// Like getLiveEntries, but starts at an index the caller chooses instead of
				// firstIndexOffset.
				SortedMap<Integer, DvrManifestEntry> liveIndexMap = getLiveIndexTail(firstEntryIndex);
				Collection<DvrManifestEntry> values = liveIndexMap.values();
				list.addAll(values);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",-52-21), Base64.getChars("",374/89), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	@Override
	public int getNumberLiveEntries(long startTime)
	{
		synchronized (this)
		{
			// Counts live entries starting at or after the later of firstDvrStart and startTime,
			// after the shortened tail is trimmed.
			return getLiveTimeTail(startTime, true).size();		
		}
	}

	@Override
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			return getLiveTimeSubMap(startTime, true, endTime, false).size();
		}
	}

	@Override
	public int getNumberRecordedEntries(long startTime)
	{
		synchronized (this)
		{
			// The recorded count ignores both the live window and shortening.
			return getRecordedTimeMapTail(startTime, true).size();
		}
	}

	@Override
	public int getNumberRecordedEntries(long startTC, long endTC)
	{
		synchronized (this)
		{
			return getRecordedTimeSubMap(startTC, true, endTC, false).size();
		}
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
	{
		final ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> liveTimeTail = getLiveTimeTail(startTimecode, true);
				list.addAll(liveTimeTail.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",48-6), com.lanteza.io.FileChunk.replace(112-45, ""), contextStr, Integer.valueOf(this.type), Long.valueOf(startTimecode), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int limit)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> liveEntries = getLiveEntries(startTimecode);
				// Capped at the list size, just as in getRecordedEntriesWithLimit.
				list = liveEntries.subList(0, Math.min(liveEntries.size(), limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(63*57, ""), com.lanteza.io.FileChunk.replace(9*9, ""), contextStr, Integer.valueOf(this.type), Long.valueOf(startTimecode), Integer.valueOf(limit), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}
	
	@Override
	public int getFirstIndex()
	{
		// Example: an offset of 21 with a smallest key of 10 gives 21, while an offset of 0 with a
		// smallest key of 5 gives 5; an empty indexMap makes firstKey throw, so getFirstEntry
		// checks emptiness first.
		return Math.max(this.firstIndexOffset, indexMap.firstKey().intValue());
	}
	
	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			
			// Null when no entry is stored at that index.
			return indexMap.get(getFirstIndex());
		}
	}
	
	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			// Example: a last index of 50 with shortenCount 2 looks up index 48 and returns null
			// if 48 is absent.
			int liveLastIndex = indexMap.lastKey().intValue();
			
			if (this.supportsPlaylistShorter)
				liveLastIndex = liveLastIndex-shortenCount;
			
			return indexMap.get(liveLastIndex);
		}
	}
	
	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			
			return indexMap.get(indexMap.lastKey());
		}

	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime)
	{
		long startTime = 0;
		
		int beginRangeIndex = 0;
		int endRangeIndex = 0;
		
		DvrManifestEntry startEntry = null;
		DvrManifestEntry endEntry = null;
		
		
		// Live entries starting at or after firstDvrStart and before endTime, with the last one
		// dropped if it is still running at endTime; an empty result gives a range carrying only
		// the type.
		SortedMap<Long,DvrManifestEntry> timeSubMap = getLiveRangeBeforeTime(endTime);
		if (timeSubMap.isEmpty())
		{
			return new DvrManifestEntryRange(this.type);
		}
		
		
		startTime = timeSubMap.firstKey().longValue();

		startEntry = timeSubMap.get(startTime);
		endEntry = timeSubMap.get(timeSubMap.lastKey());
		
		// The index fields of the earliest-starting and latest-starting entries bound the returned
		// range.
		beginRangeIndex = startEntry.index;
		endRangeIndex = endEntry.index;
			
		return new DvrManifestEntryRange(this.type, beginRangeIndex, endRangeIndex);
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive)
	{
		long startTime = 0;
		
		int beginRangeIndex = 0;
		int endRangeIndex = 0;
		
		DvrManifestEntry startEntry = null;
		DvrManifestEntry endEntry = null;
		

		SortedMap<Long,DvrManifestEntry> map = getLiveRangeBeforeTime(endTime);
		if (map.isEmpty())
		{
			return new DvrManifestEntryRange(this.type);
		}
		else if (inclusive && map.size() < 2)
		{
			return new DvrManifestEntryRange(this.type);
		}

	
		if (inclusive)
		{
			Long lastKey = map.lastKey();
			map.remove(lastKey);
		}
		
		startTime = map.firstKey().longValue();

		startEntry = map.get(startTime);
		endEntry = map.get(map.lastKey());
		
		beginRangeIndex = startEntry.index;
		endRangeIndex = endEntry.index;
			
		return new DvrManifestEntryRange(this.type, beginRangeIndex, endRangeIndex);
	}
	
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long startTC, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// headMap excludes startTC itself, which is added back only when inclusive is
				// true.
				subMap.putAll(timecodeMap.headMap(startTC));
				
				if (inclusive)
				{
					DvrManifestEntry entry = timecodeMap.get(startTC);
					if (entry != null)
						subMap.put(startTC, entry);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",7*27), Base64.getChars("",40+5), contextStr, Integer.valueOf(this.type), Long.valueOf(startTC), Boolean.valueOf(inclusive), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTC, boolean includeStartTC)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap includes startTC, which is removed again when includeStartTC is false.
				map.putAll(timecodeMap.tailMap(startTC));
				if (!includeStartTC && map.containsKey(Long.valueOf(startTC)))
					map.remove(Long.valueOf(startTC));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",40-19), Base64.getChars("",-14 - -1), contextStr, Integer.valueOf(this.type), Long.valueOf(startTC), Boolean.valueOf(includeStartTC), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}	
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexSubMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Both ends are inclusive; subMap excludes endIndex, so it is added separately.
				// Example: 3..5 takes 3 and 4 from subMap and then adds 5.
				if (startIndex <= endIndex)
				{
					map.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry entry = indexMap.get(endIndex);
					if (entry != null)
						map.put(endIndex, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(816/133, ""), Base64.getChars("",569/98), contextStr, Integer.valueOf(this.type), Integer.valueOf(startIndex), Integer.valueOf(endIndex), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Only indices 0 and above count as recorded.
				map.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",-46-57), com.lanteza.io.FileChunk.replace(62+7, ""), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveRangeBeforeTime(long endTC)
	{
		SortedMap<Long, DvrManifestEntry> map;
		synchronized (this)
		{
			// getTimeMapFromStart has already trimmed the shortened tail, so the stop check below
			// applies to the last entry left after trimming.
			map = getTimeMapFromStart(endTC, false);
			
			try
			{
				if (!map.isEmpty())
				{
					Long lastKey = map.lastKey();
					DvrManifestEntry lastEntry = map.get(lastKey);
					
					// Example: with endTC 10000, a last entry stopping at 10000 is removed, while
					// one stopping at 9999 is kept.
					if (lastEntry.getStopTimecode() >= endTC)
						map.remove(lastKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",668/97), com.lanteza.io.FileChunk.replace(473/110, ""), contextStr, Integer.valueOf(this.type), Long.valueOf(endTC), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long startTC, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Clamps the requested start so no entry before the live window is returned.
				long liveStartTC = Math.max(this.firstDvrStart, startTC);
				
				subMap.putAll(timecodeMap.tailMap(liveStartTC));
				
				if (!inclusive && subMap.containsKey(liveStartTC))
					subMap.remove(liveStartTC);
				
				if (supportsPlaylistShorter)
					trimLiveTail(subMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",97+93), Base64.getChars("",41*29), contextStr, Integer.valueOf(this.type), Long.valueOf(startTC), Boolean.valueOf(inclusive), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return subMap;
	}
	
	/*
	 * Live sub map starting from the point the live DVR was first available. 
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeMapFromStart(long endTC, boolean makeEndTCInclusive)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// A live window that starts after endTC leaves the map empty before trimming.
				if (firstDvrStart <= endTC)
				{
					subMap.putAll(timecodeMap.subMap(this.firstDvrStart, endTC));
					
					if (makeEndTCInclusive)
					{
						DvrManifestEntry entry = timecodeMap.get(endTC);
						if (entry != null)
							subMap.put(endTC, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimLiveTail(subMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(Base64.getChars("",65-20), com.lanteza.io.FileChunk.replace(53*31, ""), contextStr, Integer.valueOf(this.type), Long.valueOf(endTC), Boolean.valueOf(makeEndTCInclusive), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTC, boolean includeStartTC, long endTC, boolean includeEndTC)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long liveStartTC = Math.max(this.firstDvrStart, startTC);
		
				if (liveStartTC <= endTC)
				{
					// Window from liveStartTC up to but not including endTC.
					subMap.putAll(timecodeMap.subMap(liveStartTC, endTC));
									
					if (!includeStartTC && subMap.containsKey(startTC))
						subMap.remove(Long.valueOf(startTC));			
					
					if (includeEndTC)
					{
						DvrManifestEntry entry = timecodeMap.get(endTC);
						if (entry != null)
							subMap.put(endTC, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimLiveTail(subMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(6-33, ""), com.lanteza.io.FileChunk.replace(631/209, ""), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return subMap;
	}
	
	/*
	 * simulate the shorter playlist by removing the last n number of elements
	 */
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> subMap)
	{	// skip shorter playlist support if there are no live entries
		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		// Works back from the newest stored index. Each step removes the entry's dvrStart key from
		// subMap if it is present, and an index missing from indexMap still uses up one step.
		// Example: shortenCount 2 with a last index of 50 removes 50 and 49 only if they are in
		// subMap.
		int endRangeIndex = indexMap.lastKey().intValue();

		// The loop stops early once subMap is empty.
		for (int i = 0; i < shortenCount && !subMap.isEmpty(); i++)
		{
			DvrManifestEntry entry = indexMap.get(endRangeIndex);
			if (entry != null)
			{
				long startTime = entry.dvrStart;
				
				if (subMap.containsKey(startTime))
					subMap.remove(startTime);
			}
			endRangeIndex--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(firstIndexOffset);
	}
	
	/**
	 * Return the map of live entries with a start index equal to firstEntryIndex or greater, 
	 * simulates shorter playlist
	 * @param firstEntryIndex
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int firstEntryIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Unlike trimLiveTail, this drops the last shortenCount keys of the copy itself,
				// whichever indices they are.
				map.putAll(indexMap.tailMap(firstEntryIndex));
				
				if (supportsPlaylistShorter)
				{
					for (int i = 0; i < shortenCount && !map.isEmpty(); i++)
						map.remove(map.lastKey());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOGGER).error(String.format(com.lanteza.io.FileChunk.replace(49*57, ""), com.lanteza.io.FileChunk.replace(3*3, ""), contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	
	/**
	 * Persist the manifest 
	 * @param os
	 * @param skipEntries
	 */
	public void serialize(DataOutputStream os, boolean skipEntries)
	{
		try
		{
			// Layout: a version byte, then type, shortenCount and retainCount as ints, a flag
			// byte, firstIndexOffset as an int, firstDvrStart as a long, an entry count, and for
			// each entry a length int followed by its bytes. DataOutputStream writes big-endian,
			// which matches the default ByteBuffer order used by deserialize.
			os.writeByte(0x1);	// version
			os.writeInt(type);
			os.writeInt(shortenCount);
			os.writeInt(retainCount);
			os.writeByte(this.supportsPlaylistShorter ? 1:0);
			os.writeInt(this.firstIndexOffset);
			os.writeLong(this.firstDvrStart);
	
			if (skipEntries)
			{
				// A count of 0 lets a reader see an empty list while still getting every setting.
				os.writeInt(0);
				return;
			}
			
			// serialize the recorded manifest entries
			Collection<DvrManifestEntry> entries = getRecordedEntries();
			if (entries == null || entries.isEmpty())
			{
				os.writeInt(0);
				return;
			}
			
			os.writeInt(entries.size());
			for (DvrManifestEntry entry : entries)
			{
				byte[] buffer = entry.serialize();
				// The length prefix lets deserialize cut each entry's bytes out of the buffer.
				os.writeInt(buffer.length);
				os.write(buffer);
			}
		}
		catch(Exception ex)
		{
			
			// On failure the error is logged and the stream may already hold part of a record.
			WMSLoggerFactory.getLogger(LOGGER).error(Base64.getChars("", -30+127)+ex.toString());
			
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Persist the manifest, optionally without the recorded entries
	 * @param skipEntries
	 */
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		// Errors are logged inside serialize, so the returned array may be partial.
		serialize(os, skipEntries);
		return baos.toByteArray();
	}
	
	/**
	 * Restore the manifest
	 * @param serializedManifest
	 */
	public void deserialize(byte[] serializedManifest)
	{
		// ByteBuffer.wrap starts at position 0 with big-endian order.
		deserialize(ByteBuffer.wrap(serializedManifest));
	}
	
	/**
	 * Restore the manifest
	 * @param serializedManifest
	 */
	public void deserialize(ByteBuffer serializedManifest)
	{
		try
		{
			// The version byte is read to advance the buffer; its value is not checked.
			serializedManifest.get();		// version
			int newType = serializedManifest.getInt();
			int newShortenCount = serializedManifest.getInt();
			int newRetainCount = serializedManifest.getInt();
			byte newSupportShort = serializedManifest.get();
			int newFirstIndexOffset = serializedManifest.getInt();
			long newFirstDvrStart = serializedManifest.getLong();
			
			// restore the manifest entries
			int nEntries = serializedManifest.getInt();
			for (int i = 0; i < nEntries; i++)
			{
				int len = serializedManifest.getInt();
				byte[] msg = null;
				
				// A zero-length record is skipped but still counts toward nEntries.
				if (len > 0)
				{
					msg = new byte[len];
					serializedManifest.get(msg, 0, len);		// entry
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(msg);
					addToManifest(entry);
				}
			}
			
			// Settings are assigned only after every entry is read, so a buffer that runs short
			// keeps the old settings along with the entries already added.
			this.type = newType;
			this.firstIndexOffset = newFirstIndexOffset;
			this.firstDvrStart = newFirstDvrStart;
			this.supportsPlaylistShorter = newSupportShort != 0;
			this.shortenCount = newShortenCount;
			this.retainCount = newRetainCount;
			
		}
		catch(Exception ex)
		{
			// Capacity and position show how far reading got before the error.
			WMSLoggerFactory.getLogger(LOGGER).error(Base64.getChars("", 61*9)+serializedManifest.capacity()+""+serializedManifest.position()+com.lanteza.io.FileChunk.replace(-47-36, "")+ex.toString());
			ex.printStackTrace();
		}
	}	
	
	
	@Override
	public long expandStartTime(long utcOffset)
	{
		synchronized (this)
		{
			long res = utcOffset;
	
			// Snaps to the start of the entry beginning at or before utcOffset. Example: with
			// starts 0, 2000 and 4000, an input of 3000 gives 2000; a time before the first entry
			// is returned unchanged.
			DvrManifestEntry entry = getEntryAtOrBefore(utcOffset);
			if (entry != null)
				res = entry.getStartTimecode();		
	
			return res;
		}
	}

	@Override
	public long expandEndTime(long utcOffset)
	{
		synchronized (this)
		{
			long res = utcOffset;
	
			// Uses the same entry lookup but returns its stop. Example: 3000 maps to the stop of
			// the entry starting at 2000; a time past the last entry's stop still gets that last
			// entry's stop.
			DvrManifestEntry entry = getEntryAtOrBefore(utcOffset);
			if (entry != null)
				res = entry.getStopTimecode();		
	
			return res;
		}
	}
}
