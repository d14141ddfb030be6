package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuyDRMStreamNameMapFilesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the map file's comment marker, delimiter and wildcard are hidden strings: every line is read as a comment,
	// so findMap finds no entry; what is tested is the one map file per path and its reload check
	@Test
	public void oneMapFilePerPathReloadsWhenTheFileChanges() throws Exception
	{
		File file = folder.newFile("buydrm-map.txt");
		Files.write(file.toPath(), "myStream={keyid:${KeyIdGenSharedSecret}}\n".getBytes("UTF-8"));

		BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
		BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(file);
		// A new File of the same path gives the cached map file; another path gives a new one.
		Assert.assertSame(mapFile, mapFiles.getMapFile(new File(file.getPath())));
		Assert.assertNotSame(mapFile, mapFiles.getMapFile(folder.newFile("other-map.txt")));

		Files.write(file.toPath(), "myStream={keyid:${KeyIdGenRandom},mediaid:${StreamName}}\n".getBytes("UTF-8"));
		// After the file is rewritten, needReload answers true once.
		Assert.assertTrue(mapFile.needReload());
		Assert.assertFalse("checked again within 2 s", mapFile.needReload());
		Assert.assertNull(mapFile.findMap("myStream"));
	}
}
