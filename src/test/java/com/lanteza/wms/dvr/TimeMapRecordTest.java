package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class TimeMapRecordTest
{
	@Test
	public void aNameWithNonAsciiCharactersIsStoredWhole()
	{
		TimeMapRecord record = new TimeMapRecord(1000, 3000, 9000, "Zürich");
		DvrManifestTimeMapEntry entry = new DvrManifestTimeMapEntry(0, 0, 1000, 3000, 9000, record);

		DvrManifestTimeMapEntry read = (DvrManifestTimeMapEntry)DvrManifestEntryFactory.deserialize(entry.serialize());
		Assert.assertEquals("Zürich", read.getTimeMapping().getName());
		Assert.assertEquals(9000, read.getTimeMapping().getUtcTimecode());
	}
}
