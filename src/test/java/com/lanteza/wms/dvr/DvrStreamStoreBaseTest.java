package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

/**
 * The recording side of the DVR: chunks of a live stream's packets stored by a stream store of a recording
 * stream manager and entered into its manifest, on one DVR timeline.
 */
public class DvrStreamStoreBaseTest
{
	private static final long UTC = 1500000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DvrTestEnv.Store recordingStore(int windowSeconds) throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), windowSeconds);
		DvrTestEnv.Store store = env.createStore("cam1.0");
		Assert.assertSame(store, env.manager.getStreamStore("cam1.0"));
		Assert.assertTrue(store.startRecording());
		return store;
	}

	private long store(IDvrStreamStore store, long packetStart)
	{
		long utc = UTC + packetStart;
		return store.storeChunks(2000, DvrTestEnv.holder(9, packetStart, 4, 500, utc), 2000, DvrTestEnv.holder(8, packetStart, 4, 500, utc), -1, null);
	}

	@Test
	public void chunksOfALiveStreamEnterTheManifestOnOneDvrTimeline() throws Exception
	{
		DvrTestEnv.Store store = recordingStore(0);
		IDvrManifest manifest = store.getManifest();

		Assert.assertEquals(0, store(store, 1000));
		Assert.assertEquals(1, store(store, 3000));
		// the publisher's clock jumps: the recording goes on where it stopped
		Assert.assertEquals(2, store(store, 60000));

		List<DvrManifestEntry> video = manifest.getRecordedEntries(9);
		Assert.assertEquals(3, video.size());
		long[] starts = {0, 2000, 4000};
		long[] packetStarts = {1000, 3000, 60000};
		for (int i = 0; i < 3; i++)
		{
			DvrManifestEntry entry = video.get(i);
			Assert.assertEquals(i, entry.getIndex());
			Assert.assertEquals(starts[i], entry.getStartTimecode());
			Assert.assertEquals(starts[i] + 2000, entry.getStopTimecode());
			Assert.assertEquals(packetStarts[i], entry.getPacketStartTime());
			Assert.assertEquals(UTC + packetStarts[i], entry.getUtcStartTime());
			Assert.assertEquals("0", ((DvrManifestChunkEntry)entry).getDvrArtifact().container);
		}
		Assert.assertEquals(3, manifest.getRecordedEntries(8).size());
		Assert.assertEquals(3, manifest.getNextChunkIndex());
		Assert.assertEquals(6000, manifest.getRecordedDuration(9));

		// one time mapping at the start and one at the jump
		List<TimeMapRecord> mappings = ((DvrTimeMap)manifest.getTimeMap()).getTimeMap();
		Assert.assertEquals(2, mappings.size());
		Assert.assertTrue(mappings.get(0).equals(new TimeMapRecord(0, 1000, UTC + 1000)));
		Assert.assertTrue(mappings.get(1).equals(new TimeMapRecord(4000, 60000, UTC + 60000)));
		Assert.assertEquals(4500, manifest.getTimeMap().toDvr(60500, IDvrConstants.DvrTimeScale.PACKET_TIME));
		Assert.assertEquals(60000, store.getTimeMapper().getPacketTime());

		// the codec is entered once, while it stays the same
		Assert.assertEquals(1, manifest.getRecordedEntries(999).size());
		DvrManifestCodecEntry codec = manifest.getCodecEntryForTime(5000);
		Assert.assertEquals(640, codec.getVideoCodec().getVideoWidth());
		Assert.assertEquals(44100, codec.getAudioCodec().getAudioSampleFrequency());

		// onMetadata goes in at the end of the recorded video
		Assert.assertTrue(store.storeOnMetadata(62000, UTC + 62000, DvrTestEnv.packet(18, 62000, 0, new byte[] {2, 0, 1, 'x'})));
		DvrManifestEntry metadata = manifest.getMetadataEntryForTime(6000);
		Assert.assertEquals(6000, metadata.getStartTimecode());
		Assert.assertEquals(62000, metadata.getPacketStartTime());
		Assert.assertEquals(1, manifest.getNextMetadataIndex());
	}

	@Test
	public void aChangedCodecIsEnteredAtItsChunk() throws Exception
	{
		DvrTestEnv.Store store = recordingStore(0);
		store(store, 1000);
		DvrPacketHolder video = DvrTestEnv.holder(9, 3000, 4, 500, UTC);
		video.setCodecInfo(DvrTestEnv.videoInfo(1280));
		store.storeChunks(2000, video, 2000, DvrTestEnv.holder(8, 3000, 4, 500, UTC), -1, null);

		IDvrManifest manifest = store.getManifest();
		Assert.assertEquals(2, manifest.getRecordedEntries(999).size());
		Assert.assertEquals(640, manifest.getCodecEntryForTime(1999).getVideoCodec().getVideoWidth());
		Assert.assertEquals(1280, manifest.getCodecEntryForTime(2000).getVideoCodec().getVideoWidth());
		Assert.assertEquals(2, manifest.getNextCodecIndex());
	}

	@Test
	public void invalidChunksAreRefusedAndLeaveTheManifestAlone() throws Exception
	{
		DvrTestEnv.Store store = recordingStore(0);
		IDvrManifest manifest = store.getManifest();

		// no duration
		Assert.assertEquals(-1, store.storeChunks(0, DvrTestEnv.holder(9, 1000, 4, 500, UTC), 2000, DvrTestEnv.holder(8, 1000, 4, 500, UTC), -1, null));
		// audio and video too far apart
		Assert.assertEquals(-1, store.storeChunks(2000, DvrTestEnv.holder(9, 1000, 4, 500, UTC), 2000, DvrTestEnv.holder(8, 9000, 4, 500, UTC), -1, null));
		// longer than a chunk may be
		Assert.assertEquals(-1, store.storeChunks(200000, DvrTestEnv.holder(9, 1000, 4, 500, UTC), -1, null, -1, null));
		Assert.assertTrue(manifest.getRecordedEntries(9).isEmpty());
		Assert.assertTrue(manifest.getRecordedEntries(998).isEmpty());
		Assert.assertEquals(0, manifest.getNextChunkIndex());

		// a paused or stopped store stores nothing
		Assert.assertTrue(store.pauseRecording());
		Assert.assertEquals(-1, store(store, 1000));
		Assert.assertTrue(store.resumeRecording());
		Assert.assertTrue(store.stopRecording());
		Assert.assertEquals(-1, store(store, 1000));
		Assert.assertTrue(manifest.getRecordedEntries(9).isEmpty());
	}

	@Test
	public void chunksBeforeTheDvrWindowArePurged() throws Exception
	{
		DvrTestEnv.Store store = recordingStore(5);
		for (int i = 0; i < 10; i++)
			store(store, 1000 + i * 2000);

		// the window is 5 s; purging runs at most every 10 s of DVR time: last at 16000, up to 11000
		IDvrPurgeController purge = store.getPurgeController();
		Assert.assertEquals(18000, purge.getCurrentTime());
		Assert.assertEquals(11000, purge.getLastPurgeTime());

		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> video = manifest.getRecordedEntries(9);
		Assert.assertEquals(5, video.size());
		Assert.assertEquals(10000, video.get(0).getStartTimecode());
		Assert.assertEquals(5, manifest.getRecordedEntries(8).size());
		Assert.assertEquals(10, store.removed.size());
		for (DvrManifestEntry entry : store.removed)
			Assert.assertTrue(entry.getStopTimecode() < 11000);

		// the codec and the time mapping in force stay
		Assert.assertNotNull(manifest.getCodecEntryForTime(10000));
		Assert.assertEquals(1, manifest.getRecordedEntries(998).size());
		Assert.assertEquals(10, manifest.getNextChunkIndex());
	}

	@Test
	public void aUtcDelegateIsHandedTheFirstVideoPacketAsTheVideoPacket() throws Exception
	{
		DvrTestEnv.Store store = recordingStore(0);
		final AMFPacket[] firstPackets = new AMFPacket[2];
		// the delegate that the store's (hidden) properties would name
		store.utcDelegate = new IDvrChunkUtcDelegate()
		{
			public void init(IDvrStreamStore streamStore)
			{
			}

			public long determineUtcTime(long utcTimecode, long aUtcTimecode, long aUtcTime, AMFPacket aFirstPacket, long vUtcTimecode, long vUtcTime, AMFPacket vFirstPacket)
			{
				firstPackets[0] = aFirstPacket;
				firstPackets[1] = vFirstPacket;
				return utcTimecode;
			}
		};
		store(store, 1000);
		Assert.assertEquals(8, firstPackets[0].getType());
		Assert.assertEquals(9, firstPackets[1].getType());
	}
}
