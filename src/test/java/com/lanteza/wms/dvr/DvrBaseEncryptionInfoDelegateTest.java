package com.lanteza.wms.dvr;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrBaseEncryptionInfoDelegateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aRecordedChunkGivesTheKeyItWasRecordedWith() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		IDvrStreamStore store = env.createStore("cam1.0");
		store.startRecording();

		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setKeyId(new byte[16]);
		// Type 9 is the video chunk type throughout these tests. The key added to the holder is
		// recorded with the chunk.
		DvrPacketHolder video = DvrTestEnv.holder(9, 1000, 4, 500, 0);
		video.addEncryption(key);
		store.storeChunks(2000, video, -1, null, -1, null);

		DvrBaseEncryptionInfoDelegate delegate = env.manager.getEncryptionDelegate();
		DvrManifestEntry chunk = store.getManifest().getRecordedEntryByIndex(9, 0);
		// The recorded PlayReady key comes back as the same object. Asking for another encryption
		// type gives null.
		Assert.assertSame(key, delegate.getEncryptionInfo(IDvrEncryptionInfo.ENCRYPTION_TYPE_PLAYREADY, 0, chunk, null, store));
		Assert.assertNull(delegate.getEncryptionInfo(IDvrEncryptionInfo.ENCRYPTION_TYPE_CUPERTINO, 0, chunk, null, store));

		// entries that are no chunks, or chunks recorded without keys, have none
		DvrManifestEntry codec = store.getManifest().getCodecEntryForTime(0);
		Assert.assertNull(delegate.getEncryptionInfo(IDvrEncryptionInfo.ENCRYPTION_TYPE_PLAYREADY, 0, codec, null, store));
		// A chunk entry made by hand, not recorded with a key, gives null.
		DvrManifestEntry clear = new DvrManifestChunkEntry(9, 1, 2000, 4000, 3000, 0, null);
		Assert.assertNull(delegate.getEncryptionInfo(IDvrEncryptionInfo.ENCRYPTION_TYPE_PLAYREADY, 1, clear, null, store));
	}
}
