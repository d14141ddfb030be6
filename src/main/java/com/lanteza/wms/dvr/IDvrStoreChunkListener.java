package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Called on both sides of adding chunks to a store and of purging chunks from it.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> purged);
}
