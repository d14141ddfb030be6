package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Manifest that also hands changes to a persister. With a null persister it behaves like the base
 * manifest.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	private IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	public void refreshManifest()
	{
		if (persister != null && !manifestRefreshDisabled)
			persister.persistMainManifest(true);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// The base manifest is updated first, then the same entries are handed to the persister as
		// a record.
		super.addToManifest(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}
}
