package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class TimeMapRecordTest
{
	// the name is stored in the default charset; where that is UTF-8 its "ü" takes two bytes
	@Test
	public void aNameWithNonAsciiCharactersIsStoredWhole()
	{
		TimeMapRecord record = new TimeMapRecord(1000, 3000, 9000, "Zürich");
		DvrManifestTimeMapEntry entry = new DvrManifestTimeMapEntry(0, 0, 1000, 3000, 9000, record);

		DvrManifestTimeMapEntry read = (DvrManifestTimeMapEntry)DvrManifestEntryFactory.deserialize(entry.serialize());
		Assert.assertEquals(new String("Zürich".getBytes()), read.getTimeMapping().getName());
		Assert.assertEquals(9000, read.getTimeMapping().getUtcTimecode());
	}
}
