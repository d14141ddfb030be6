package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Result of an alignment lookup: the requested store and index, the store and index actually
 * resolved to, and the delta between them.
 */
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	public long requestedIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedIndex = requestedIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
}
