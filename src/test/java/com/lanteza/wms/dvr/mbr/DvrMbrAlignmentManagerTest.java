package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.IDvrStreamStore;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;
import java.util.List;

public class DvrMbrAlignmentManagerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static IDvrStreamStore recorded(DvrTestEnv env, String name)
	{
		IDvrStreamStore store = env.createStore(name);
		store.startRecording();
		for (int i = 0; i < 3; i++)
			store.storeChunks(2000, DvrTestEnv.holder(9, 1000 + i * 2000, 4, 500, 5000 + i * 2000), 2000, DvrTestEnv.holder(8, 1000 + i * 2000, 4, 500, 5000 + i * 2000), -1, null);
		return store;
	}

	@Test
	public void theRenditionsOfAStreamShareOneAlignmentFoundByItsId() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		IDvrStreamStore high = recorded(env, "cam1_800.0");
		IDvrStreamStore low = recorded(env, "cam1_400.1");
		DvrMbrAlignmentManager manager = DvrMbrAlignmentManager.getInstance();

		String id = manager.determineId(Arrays.asList(high, low));
		Assert.assertEquals(id, manager.determineId(Arrays.asList(low, high)));
		Assert.assertNotEquals(id, manager.determineId(Arrays.asList(high)));
		Assert.assertNull(manager.getDvrMbrPlaylistAlignment(id));

		List<Long> bitRates = Arrays.asList(800000L, 400000L);
		IDvrMbrPlaylistAlignment alignment = manager.getDvrMbrPlaylistAlignment(null, bitRates, Arrays.asList(high, low));
		Assert.assertEquals(id, alignment.getId());
		Assert.assertSame(high, alignment.getStore(800000L));
		Assert.assertSame(low, alignment.getStore(400000L));
		Assert.assertEquals(2, alignment.size());

		// a session finds it again by its id; asking again for the same renditions gives the same alignment
		Assert.assertSame(alignment, manager.getDvrMbrPlaylistAlignment(id));
		Assert.assertSame(alignment, manager.getDvrMbrPlaylistAlignment(null, Arrays.asList(400000L, 800000L), Arrays.asList(low, high)));
		Assert.assertNull(manager.getDvrMbrPlaylistAlignment((String)null));
	}

	@Test
	public void aBitRateWithoutAStoreIsLeftOutOfTheAlignment() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		final IDvrStreamStore high = recorded(env, "cam1_800.0");
		IDvrStreamStore low = recorded(env, "cam1_400.1");
		// the lower rendition's store can't be found
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(800000L, 400000L), Arrays.asList(high, low))
		{
			@Override
			public IDvrStreamStore getStore(Long bitRate)
			{
				return bitRate == 800000L ? high : null;
			}
		};

		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();
		Assert.assertEquals(1, alignment.size());
		DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(800000L);
		Assert.assertSame(high, entry.getStore());
		Assert.assertEquals(6000, entry.getNextPlaylistDvrTime());
		Assert.assertEquals(3, entry.getNextPlaylistIndex());
	}
}
