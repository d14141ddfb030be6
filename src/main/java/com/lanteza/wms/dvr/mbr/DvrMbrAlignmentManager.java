package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * Single process-wide cache of alignments, keyed by the set of store context strings.
	 */
	private static final DvrMbrAlignmentManager instance = new DvrMbrAlignmentManager();

	private final Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static DvrMbrAlignmentManager getInstance()
	{
		return instance;
	}

	// the same set of stores gives the same id whatever their order
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		// Sorted and de-duplicated, so stores "b", "a" and stores "a", "b" both give "[a, b]".
		TreeSet<String> names = new TreeSet<String>();
		for (IDvrStreamStore store : stores)
			names.add(store.getContextStr());
		return names.toString();
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return id == null ? null : alignments.get(id);
	}

	/**
	 * Each store set is built and resolved once, then reused, so later bitRates for the same
	 * stores are ignored. The method is synchronized so that concurrent callers never build two
	 * alignments.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		String id = determineId(stores);
		IDvrMbrPlaylistAlignment alignment = alignments.get(id);
		if (alignment == null)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(bitRates, stores);
			IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(alignment);
			resolver.createAlignment();
			alignments.put(id, alignment);
		}
		return alignment;
	}
}
