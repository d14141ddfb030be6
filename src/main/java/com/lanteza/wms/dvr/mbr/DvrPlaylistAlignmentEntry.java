/*
 * Holds one bitrate's mapping between a shared playlist index and time axis and its own store's
 * manifest indices and timecodes. Three sorted maps are kept in step: items by playlist index,
 * playlist index by playlist start time, and playlist index by store index; addSpan writes all
 * three, while addGaps skips the store-index map because its items point at an alternate entry.
 * Lookups take the floor key, so an item stands for every index or time from its start up to the
 * next item. markLastAlignment and removeAlternatesOnEnd keep the position where the next span
 * will be appended.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	/**
	 * One aligned run: its playlist start, store start, playlist start time and the offset from
	 * playlist time to store time; altEntry is set only for runs that refer to an alternate entry.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(Base64.getChars("", -10 - 63), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(Base64.getChars("", 12 - -19), playlistIndex, dvrStart, delta, altEntry);
		}
	}
	
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	
	/**
	 * The mutators are synchronized on this entry so the three maps change together.
	 */
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
	
	private IDvrMbrPlaylistAlignment playlistAlignment;

	private long lastAlignmentTime = 0;

	private DvrChunkSpan lastSpan;

	/**
	 * Store index of the last recorded manifest entry seen by markLastAlignment.
	 */
	private int lastAlignmentStoreIndex = 0;

	/**
	 * Resume point for the next span; set by markLastAlignment and moved back by
	 * removeAlternatesOnEnd.
	 */
	private long nextPlaylistIndex = 0;

	private long nextPlaylistDvrTime = 0;
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		super();
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public Collection<AlignerItem> getStoreItems()
	{
		// Returns the map's live values view in playlist-index order.
		return itemsByPlaylistIndex.values();
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}
	
	/**
	 * Add a new DVR span to the alignment map.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	/**
	 * Add an entry that refers to an alternate entry.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}

	/**
	 * Remove an item
	 */
	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		itemsByPlaylistIndex.remove(playlistIndex);
		playlistIndexByDvrStart.remove(dvrStart);
		if (storeIndex >= 0)
			playlistIndexByStoreIndex.remove(storeIndex);
	}
	
	/**
	 * Remove alternate entries that appear at the end of the alignment map.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (true)
 		{
			if (itemsByPlaylistIndex.isEmpty())
				break;
			Long pIndex = itemsByPlaylistIndex.lastKey();
			AlignerItem lastItem = itemsByPlaylistIndex.get(pIndex);
			if (lastItem != null)
			{
				if (lastItem.altEntry != null)
				{
					// Each removed trailing alternate moves the resume point back to its own
					// start, so after the loop the next span begins where the earliest removed
					// alternate began.
					this.nextPlaylistDvrTime = lastItem.dvrStart;
					this.nextPlaylistIndex = lastItem.playlistIndex;
					removeItem(lastItem);
				}
				else
					break;
			}
			else
				break;
		}
	}

	/**
	 * Does this store have an entry for the specified playlist index?
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean result = false;
		// The floor item counts when it is not an alternate, so any index inside a span answers
		// true; hasAlternative below needs an exact key instead.
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if (item != null)
		{
			result = item.altEntry == null;
		}
		return result;
	}

	/**
	 * Does this store have and alternate for the specified playlist index?
	 */
	public boolean hasAlternative(long playlistIndex)
	{
		boolean result = false;
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		if (item != null)
		{
			result = item.altEntry != null;
		}
		return result;
	}

	/**
	 * Does this store have an entry for the specified DVR time?
	 */
	public boolean hasEntryByTime(long dvrTime)
	{
		boolean result = false;
		Long pDvrStart = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if (pDvrStart == null)
			return result;
		Long pIndex = playlistIndexByDvrStart.get(pDvrStart);
		if (pIndex == null)
			return result;
		AlignerItem item = itemsByPlaylistIndex.get(pIndex);
		if (item != null)
		{
			result = item.altEntry == null;
		}
		return result;
	}

	/**
	 * Does this store have an alternate entry for the specified DVR time?
	 */
	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean result = false;
		Long pDvrStart = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if (pDvrStart == null)
			return result;
		Long pIndex = playlistIndexByDvrStart.get(pDvrStart);
		if (pIndex == null)
			return result;
		AlignerItem item = itemsByPlaylistIndex.get(pIndex);
		if (item != null)
		{
			result = item.altEntry != null;
		}
		return result;
	}
	
	/**
	 * Get the manifest index that corresponds to the specified playlist index.  Returns the playlist index
	 * itself when nothing is aligned at or below it.
	 */
	public long getStoreIndex(long pIndex)
	{
		// An item at playlist 10 starting at store index 25 maps playlist 13 to 13 - (10 - 25) =
		// 28.
		Long pFloor = CollectionUtils.floorKey(itemsByPlaylistIndex, pIndex);
		if (pFloor == null)
			return pIndex;
		AlignerItem value = itemsByPlaylistIndex.get(pFloor);
		long result = pIndex - (pFloor - value.storeIndex);
		return result;
	}

	/**
	 * Get the playlist index that is a playlist image for the specified manifest index.  This can be -1
	 * in situations where the index is outside the range of the playlist.
	 */
	public long getPlaylistIndex(long mIndex)
	{
		// Reverse of getStoreIndex: store 28 floors to key 25, which maps to playlist 10, giving
		// 10 + 3 = 13; indices below the first key give -1.
		Long storeIndex = CollectionUtils.floorKey(playlistIndexByStoreIndex, mIndex);
		if (storeIndex == null)
			return -1;
		Long pIndex = playlistIndexByStoreIndex.get(storeIndex);
		if (pIndex == null)
			return -1;
		long delta = mIndex - storeIndex;
		return pIndex + delta;
	}
	
	public long getStoreAdjustedTime(long dvrTime)
	{
		// Converts playlist time to store timecode with the covering item's delta: with delta
		// -5000, time 2000 becomes 7000; before the first item the time is returned unchanged.
		Long pDvr = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
		if (pDvr == null)
			return dvrTime;
		Long pIndex = playlistIndexByDvrStart.get(pDvr);
		if (pIndex == null)
			return dvrTime;
		AlignerItem value = itemsByPlaylistIndex.get(pIndex);
		return dvrTime - value.delta;
	}
	
	public long getStoreDelta(long pIndex)
	{
		AlignerItem aitem = CollectionUtils.floorValue(itemsByPlaylistIndex, pIndex);
		// Zero when no item lies at or below pIndex.
		if (aitem == null)
			return 0;
		return aitem.delta;
	}

	public long getDeltaSinceLastAlignment(int index)
	{
		// Measured from the stop timecode stored by markLastAlignment or setLastAlignmentTime.
		return this.store.getManifest().getDvrTime(index) - lastAlignmentTime;
	}

	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistTimecode, DvrChunkSpan lastSpan)
	{
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistTimecode;
		
		// The store's last recorded entry for the current alignment type supplies the stop
		// timecode and index used later by getDeltaSinceLastAlignment and
		// getLastAlignmentStoreIndex; if there is none, the previous values stay.
		DvrManifestEntry lastRecordedEntry = store.getManifest().getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if (lastRecordedEntry != null)
		{
			lastAlignmentTime = lastRecordedEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastRecordedEntry.getIndex();
		}
		// A null span keeps the previously recorded last span.
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	public long getLastPlaylistIndex()
	{
		// -1 signals that no item has been aligned.
		if (itemsByPlaylistIndex.isEmpty())
			return -1L;
		return itemsByPlaylistIndex.lastKey();
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return playlistAlignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String result = Base64.getChars("", 82 + 18) + bitRate + FileChunk.replace(3*17, "") + streamName + Base64.getChars("", 1515/252);
		for (Long i : itemsByPlaylistIndex.keySet())
		{
			result += String.format(FileChunk.replace(9 + 78, ""), i, itemsByPlaylistIndex.get(i));
		}
		return result;
	}
}
