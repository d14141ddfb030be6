package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;

import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DvrInternalManifestTest
{
	/**
	 * A recording of n 2 s chunks of audio and video: a time mapping and a codec at 0, a second time mapping,
	 * codec and onMetadata at 6000.
	 */
	private static List<DvrManifestEntry> recording(int n)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 5000, new TimeMapRecord(0, 1000, 5000)));
		entries.add(new DvrManifestCodecEntry(0, 0, 1000, 5000, DvrTestEnv.audioInfo(), DvrTestEnv.videoInfo(640)));
		entries.add(new DvrManifestTimeMapEntry(1, 3, 6000, 90000, 11000, new TimeMapRecord(6000, 90000, 11000)));
		entries.add(new DvrManifestCodecEntry(1, 6000, 90000, 11000, DvrTestEnv.audioInfo(), DvrTestEnv.videoInfo(1280)));
		entries.add(new DvrManifestOnMetadataEntry(0, 6000, 90000, 11000, null, new byte[] {2, 0, 1, 'x'}));
		// Chunk i of types 8 and 9 runs from i*2000 to i*2000+2000, with times 1000+i*2000 and
		// 5000+i*2000 and size 100+i. So chunk 2 starts at 4000 and has size 102.
		for (int i = 0; i < n; i++)
		{
			for (int type = 8; type <= 9; type++)
				entries.add(new DvrManifestChunkEntry(type, i, i * 2000, i * 2000 + 2000, 1000 + i * 2000, 5000 + i * 2000, new DvrChunkArtifact("0", type + "-" + i, 100 + i)));
		}
		return entries;
	}

	@Test
	public void entriesGoToTheirChannelsAndCountTheNextIndexes()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		Assert.assertFalse(manifest.hasVideo());
		manifest.addToManifest(recording(5));

		Assert.assertTrue(manifest.hasVideo());
		Assert.assertTrue(manifest.hasAudio());
		Assert.assertTrue(manifest.hasOnMetadata());
		Assert.assertFalse(manifest.hasData());
		Assert.assertEquals(5, manifest.getRecordedEntries(9).size());
		Assert.assertEquals(2, manifest.getTimeMap().getRecordedEntries().size());
		// Next indexes are one past the last entered: chunks 0 to 4 give 5, two mappings and two
		// codecs give 2, and one onMetadata gives 1.
		Assert.assertEquals(5, manifest.getNextChunkIndex());
		Assert.assertEquals(2, manifest.getNextTimeMapIndex());
		Assert.assertEquals(2, manifest.getNextCodecIndex());
		Assert.assertEquals(1, manifest.getNextMetadataIndex());
		// Five chunks of 2000 give 10000.
		Assert.assertEquals(10000, manifest.getDvrTime(9));
		Assert.assertEquals(4000, manifest.getRecordedEntryByIndex(8, 2).getStartTimecode());

		// the codec in force at a time is the last one entered at or before it
		Assert.assertNull(manifest.getCodecEntryForTime(-1));
		Assert.assertEquals(640, manifest.getCodecEntryForTime(5999).getVideoCodec().getVideoWidth());
		Assert.assertEquals(1280, manifest.getCodecEntryForTime(6000).getVideoCodec().getVideoWidth());
		Assert.assertEquals(6000, manifest.getMetadataEntryForTime(8000).getStartTimecode());
		// The only onMetadata entry starts at 6000, so none is in force at 5000.
		Assert.assertNull(manifest.getMetadataEntryForTime(5000));

		// packet times after the second mapping map from it
		Assert.assertEquals(6500, manifest.getTimeMap().toDvr(90500, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	@Test
	public void entriesEndingBeforeATimeArePurgedButTheMappingAndCodecInForceStay()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording(5));

		// Chunks 0 to 2 end at 2000, 4000 and 6000, all by 6500; chunk 3 ends at 8000 and stays.
		DvrManifestEntryRangeGroup ranges = manifest.getEntriesToPurge(6500);
		Assert.assertTrue(ranges.isInRange(9, 0));
		Assert.assertTrue(ranges.isInRange(9, 2));
		Assert.assertFalse(ranges.isInRange(9, 3));
		// Of channels 998 and 999 only entry 0 goes: entry 1 starts at 6000 and is still in force
		// at 6500. Channel 0 keeps its one entry.
		Assert.assertTrue(ranges.isInRange(998, 0));
		Assert.assertFalse(ranges.isInRange(998, 1));
		Assert.assertTrue(ranges.isInRange(999, 0));
		Assert.assertFalse(ranges.isInRange(999, 1));
		Assert.assertFalse(ranges.isInRange(0, 0));

		List<DvrManifestEntry> purged = manifest.purgeEntries(ranges);
		// Three chunks each of types 8 and 9, plus one entry each from 998 and 999.
		Assert.assertEquals(8, purged.size());
		Assert.assertEquals(6000, manifest.getFirstEntry(9).getStartTimecode());
		Assert.assertEquals(2, manifest.getRecordedEntries(8).size());
		Assert.assertEquals(1, manifest.getRecordedEntries(998).size());
		Assert.assertEquals(1280, manifest.getCodecEntryForTime(6500).getVideoCodec().getVideoWidth());
		Assert.assertTrue(manifest.hasOnMetadata());
		// purging doesn't change the next indexes
		Assert.assertEquals(5, manifest.getNextChunkIndex());

		// No entry ends by time 0, and null ranges purge nothing.
		Assert.assertTrue(manifest.getEntriesToPurge(0).isEmpty());
		Assert.assertTrue(manifest.purgeEntries(null).isEmpty());
	}

	@Test
	public void aSerializedManifestIsRestoredWithItsNextIndexes()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording(3));

		DvrInternalManifest restored = new DvrInternalManifest();
		// A round trip through serialize(false) has to give back the same entries, next indexes
		// and bytes.
		restored.deserialize(manifest.serialize(false));
		for (int type : new int[] {0, 8, 9, 998, 999})
			Assert.assertEquals(manifest.getRecordedEntries(type).size(), restored.getRecordedEntries(type).size());
		DvrManifestChunkEntry chunk = (DvrManifestChunkEntry)restored.getRecordedEntryByIndex(9, 2);
		Assert.assertEquals("9-2", chunk.getDvrArtifact().artifact);
		Assert.assertEquals(102, chunk.getDvrArtifact().size);
		Assert.assertEquals(1280, restored.getCodecEntryForTime(7000).getVideoCodec().getVideoWidth());
		Assert.assertEquals(3, restored.getNextChunkIndex());
		Assert.assertEquals(2, restored.getNextTimeMapIndex());
		Assert.assertEquals(2, restored.getNextCodecIndex());
		Assert.assertEquals(1, restored.getNextMetadataIndex());
		Assert.assertArrayEquals(manifest.serialize(false), restored.serialize(false));

		DvrInternalManifest empty = new DvrInternalManifest();
		// Data from serialize(true) restores to a manifest with no video and next chunk index 0.
		empty.deserialize(manifest.serialize(true));
		Assert.assertFalse(empty.hasVideo());
		Assert.assertEquals(0, empty.getNextChunkIndex());
	}

	@Test
	public void importTakesEveryChannelOfAnotherManifest()
	{
		IDvrManifest source = new DvrInternalManifest();
		source.addToManifest(recording(4));

		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.importManifest(source, false);
		for (int type : new int[] {0, 8, 9, 998, 999})
			Assert.assertEquals(source.getRecordedEntries(type), manifest.getRecordedEntries(type));
		Assert.assertEquals(4, manifest.getNextChunkIndex());
		// Four chunks of 2000.
		Assert.assertEquals(8000, manifest.getRecordedDuration(8));
	}
}
