package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * A recordable store's manifest: kept in memory and written through the manifest persister into the store's
 * file system, one container per chunk group. The persister's text writer class name is hidden, so it writes
 * no manifest file itself and on disk only the containers appear (DvrChunkWriterTest gives it the name).
 */
public class DvrPersistedManifestTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addedEntriesAreKeptAndTheirChunkGroupContainersCreated() throws Exception
	{
		File base = folder.newFolder();
		DvrTestEnv env = new DvrTestEnv(base, 0);
		DvrTestEnv.Store store = env.createStore("cam1.0");

		DvrDefaultFileSystem fileSystem = new DvrDefaultFileSystem();
		fileSystem.init(env.appInstance, base.getPath(), "archive");
		Assert.assertFalse(fileSystem.doesFileSystemExist());
		Assert.assertTrue(fileSystem.createFileSystem());

		DvrManifestPersister persister = new DvrManifestPersister();
		persister.init(env.appInstance, fileSystem, store);
		DvrPersistedManifest manifest = new DvrPersistedManifest(store, persister);
		manifest.initialize();
		Assert.assertEquals(0, fileSystem.listContainers().length);

		// chunk groups are 600 s long and named after their start
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		long[] starts = {0, 598000, 600000, 1250000};
		for (int i = 0; i < starts.length; i++)
			entries.add(new DvrManifestChunkEntry(9, i, starts[i], starts[i] + 2000, starts[i], 0, new DvrChunkArtifact("", "", 0)));
		manifest.addToManifest(entries);

		Assert.assertEquals(4, manifest.getRecordedEntries(9).size());
		Assert.assertEquals(4, manifest.getNextChunkIndex());
		Assert.assertEquals(new TreeSet<String>(Arrays.asList("0", "600000", "1200000")), new TreeSet<String>(Arrays.asList(fileSystem.listContainers())));
		Assert.assertTrue(new File(base, "archive/600000").isDirectory());

		// purging a chunk group whose artifacts are gone removes its container
		persister.purgeIndividualManifests(new TreeSet<String>(Arrays.asList("0")));
		Assert.assertFalse(fileSystem.exists("0"));
		Assert.assertTrue(fileSystem.exists("600000"));
	}
}
