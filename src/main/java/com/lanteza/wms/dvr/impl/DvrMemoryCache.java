package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class DvrMemoryCache implements IDvrChunkMemoryCache
{
	protected int maxChunks = 32;

	// the most recently used raw chunks by their manifest entry
	protected Map<DvrManifestChunkEntry, DvrChunk> chunks = new LinkedHashMap<DvrManifestChunkEntry, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<DvrManifestChunkEntry, DvrChunk> eldest)
		{
			return size() > maxChunks;
		}
	};

	public void init(IDvrStreamStore streamStore)
	{
	}

	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		// get reorders an access-ordered map, so reads take the lock as well as writes.
		synchronized (chunks)
		{
			chunks.put(entry, chunk);
		}
	}

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		synchronized (chunks)
		{
			return chunks.get(entry);
		}
	}
}
