/*
 * Declares the manifest persister that DvrManifestWriterFactory builds and initialises with an
 * application instance, file system and stream store before the record, main-manifest and purge
 * methods are used.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{

	void init(IApplicationInstance appInstance, IDvrFileSystem dvrFileSystem, IDvrStreamStore streamStore);
	void persistManifestRecord(List<DvrManifestEntry> newEntries);
	void persistMainManifest(boolean useEncryption);
	void purgeIndividualManifests(SortedSet<String> activeChunkNamesToKeep);
	
}
