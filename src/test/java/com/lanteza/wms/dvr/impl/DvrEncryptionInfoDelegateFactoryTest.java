package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrEncryptionInfoDelegateFactoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aDelegateIsCreatedByItsClassName() throws Exception
	{
		DvrBaseEncryptionInfoDelegate delegate = DvrEncryptionInfoDelegateFactory.createInstance(DvrLoggingEncryptionInfoDelegate.class.getName());
		Assert.assertTrue(delegate instanceof DvrLoggingEncryptionInfoDelegate);

		// it answers as the base delegate does
		IDvrStreamStore store = new DvrTestEnv(folder.newFolder(), 0).createStore("cam1.0");
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		DvrEncryptionInfoHolder keys = new DvrEncryptionInfoHolder();
		keys.addEncryption(key);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(8, 0, 0, 2000, 1000, 0, null, keys);
		Assert.assertSame(key, delegate.getEncryptionInfo(IDvrEncryptionInfo.ENCRYPTION_TYPE_PLAYREADY, 0, entry, null, store));
		Assert.assertNull(delegate.getEncryptionInfo(IDvrEncryptionInfo.ENCRYPTION_TYPE_MPEGDASH, 0, entry, null, store));
	}

	@Test
	public void otherClassesGiveNoDelegate()
	{
		Assert.assertNull(DvrEncryptionInfoDelegateFactory.createInstance(String.class.getName()));
		Assert.assertNull(DvrEncryptionInfoDelegateFactory.createInstance("com.lanteza.wms.dvr.impl.NoSuchDelegate"));
		Assert.assertNull(DvrEncryptionInfoDelegateFactory.createInstance(null));
	}
}
