package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrChunkReaderFactory;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterFactory;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestContainerParser;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A store's chunk and manifest files on its file system, written and read by the classes the factories create
 * by name (the names the configuration would give are hidden, so the test gives them).
 */
public class DvrChunkWriterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aChunkAndAManifestAreWrittenAndReadBack() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		DvrTestEnv.Store store = env.createStore("cam1.0");
		IDvrFileSystem fileSystem = store.getFileSystem();

		// a chunk file in its chunk group's container
		Assert.assertTrue(fileSystem.createContainer("0"));
		byte[] bytes = {0, 0, 0, 11, 'f', 'r', 'e', 'e', 1, 2, 3};
		IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(env.appInstance, null, DvrChunkWriter.class.getName(), fileSystem, "0/chunk");
		writer.open();
		writer.write(bytes, 0, bytes.length);
		writer.close();
		Assert.assertEquals(bytes.length, fileSystem.getSize("0/chunk"));
		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(DvrChunkReaderFactory.createInstance(env.appInstance, null, DvrChunkReader.class.getName(), fileSystem, "0/chunk"));
		Assert.assertArrayEquals(bytes, chunk.getBytes());

		// the chunk group's manifest, appended to entry by entry by the persister
		DvrManifestPersister persister = new DvrManifestPersister();
		persister.init(env.appInstance, fileSystem, store);
		DvrTestEnv.setField(persister, "textWriterClassName", DvrTextWriter.class.getName());
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 2; i++)
		{
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, i * 2000, 0, new DvrChunkArtifact("0", "chunk", bytes.length)));
			expected.append(entries.get(i).getManifestRepresentation()).append('\n');
		}
		persister.persistManifestRecord(entries);

		String manifestName = "0" + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName("0");
		IDvrTextReader reader = DvrTextReaderFactory.createInstance(env.appInstance, DvrTextReader.class.getName(), fileSystem, manifestName, null);
		Assert.assertTrue(reader.exists());
		char[] text = new char[(int)reader.length()];
		reader.open();
		Assert.assertEquals(text.length, reader.read(text, 0, text.length));
		reader.close();
		Assert.assertEquals(expected.toString(), new String(text));
		Assert.assertNotNull(new DvrManifestContainerParser(env.appInstance, fileSystem, DvrTextReader.class.getName()).retrieveContainerManifest("0"));
	}
}
