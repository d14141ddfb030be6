package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class DvrManifestOnMetadataEntryTest
{
	@Test
	public void anEntryWithoutDataCanBeShown()
	{
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(0, 6000, 62000, 9000, null, null);
		Assert.assertNotNull(entry.toString());
	}
}
