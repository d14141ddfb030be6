package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import java.lang.reflect.Proxy;

import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

public class DvrPlayerAdapterSmoothStreamingTest
{
	// answers the named methods, and everything else with null, zero or false
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, Object... nameValues)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			for (int i = 0; i < nameValues.length; i += 2)
			{
				if (method.getName().equals(nameValues[i]))
					return nameValues[i + 1];
			}
			Class<?> ret = method.getReturnType();
			if (ret == boolean.class)
				return false;
			if (ret == int.class)
				return 0;
			if (ret == long.class)
				return 0L;
			return null;
		});
	}

	@Test
	public void aProtectedChunkIsNotServedClearWhenItsEncryptionFails()
	{
		// the chunk's box names are hidden words here: its header is read behind that point, and its packets can't be read, so encrypting it fails
		DvrPlayerAdapterSmoothStreaming adapter = new DvrPlayerAdapterSmoothStreaming()
		{
			@Override
			protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
			{
				return new UUIDDvrHeaderData(3, 0, 0, 0, 0, 2000, 0, null);
			}
		};

		byte[] clear = {0, 0, 0, 16, 'm', 'd', 'a', 't', 1, 2, 3, 4, 5, 6, 7, 8};
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(clear);

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(keyInfo);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, null, encryptions);

		IDvrManifest manifest = answering(IDvrManifest.class, "getRecordedEntryByTimeKey", entry, "getRecordedEntryByIndex", entry);
		IDvrStreamManager manager = answering(IDvrStreamManager.class, "getMinimumAvailableChunks", 1);
		IDvrStreamStore store = answering(IDvrStreamStore.class, "getManifest", manifest, "getDvrManager", manager,
				"getDvrChunkNearTime", chunk, "getDvrChunkByIndex", chunk, "getContextStr", "cam1", "getStreamName", "cam1");
		IDvrMbrPlaylistAlignment alignment = answering(IDvrMbrPlaylistAlignment.class, "getAlignedEntryByIndex", new DvrMbrAlignedEntry(store, 0, store, 0, 0));

		Assert.assertNull(adapter.getDvrSmoothStreamingFragmentsByTime(null, store, 9, 0));
		Assert.assertNull(adapter.getDvrSmoothStreamingFragmentsByIndex(null, store, 9, 0, alignment));
	}
}
