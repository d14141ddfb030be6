package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class MediaCasterStreamMapTest
{
	/**
	 * JUnit makes a new instance per test, so each test has its own env, map and def, and
	 * keep-alive changes do not carry over.
	 */
	private StreamTestEnv env = new StreamTestEnv();
	private MediaCasterStreamMap map = ((ApplicationInstance)env.appInstance).getMediaCasterStreams();
	private MediaCasterItem def = new MediaCasterItem("rec", "live", RecordingMediaCaster.class.getName());

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void acquiredCasterLivesUntilTheLastRelease()
	{
		// created is static and shared by all tests, so only its change is checked.
		int created = RecordingMediaCaster.created;
		MediaCasterStreamItem item = map.acquire("cam1", def);
		Assert.assertNotNull(item);
		RecordingMediaCaster caster = (RecordingMediaCaster)item.getMediaCaster();
		Assert.assertEquals("cam1", caster.getMediaCasterId());
		Assert.assertSame(def, caster.getMediaCasterDef());
		Assert.assertSame(item, caster.getMediaCasterStreamItem());
		Assert.assertSame(item, map.getMediaCaster("cam1"));

		// A second acquire of the same id reuses item and caster and only raises the lock count.
		Assert.assertSame(item, map.acquire("cam1", def));
		Assert.assertEquals(2, item.getLockCount());
		Assert.assertEquals(created + 1, RecordingMediaCaster.created);
		Assert.assertEquals(1, map.getMediaCasterCount());

		// Each release drops one lock; only the last removes the item and shuts the caster down.
		map.release(item, true);
		Assert.assertSame(item, map.getMediaCaster("cam1"));
		Assert.assertFalse(caster.shutdown);
		map.release(item, true);
		Assert.assertNull(map.getMediaCaster("cam1"));
		Assert.assertTrue(caster.shutdown);
		Assert.assertFalse(item.isValid());

		// A released item stays invalid; acquiring again builds a new item and caster.
		MediaCasterStreamItem again = map.acquire("cam1", def);
		Assert.assertNotSame(item, again);
		Assert.assertNotSame(caster, again.getMediaCaster());
	}

	@Test
	public void playersAreHandedToTheCaster()
	{
		MediaCasterStreamItem item = map.acquire("cam1", def);
		RecordingMediaCaster caster = (RecordingMediaCaster)item.getMediaCaster();
		IMediaStreamPlay player = new MediaStreamLivePlay();

		item.registerPlayer(player);
		Assert.assertEquals(1, item.getPlayerCount());
		Assert.assertSame(player, caster.players.get(0));
		item.unregisterPlayer(player);
		Assert.assertEquals(0, item.getPlayerCount());
		Assert.assertTrue(caster.players.isEmpty());
	}

	@Test
	public void unusedCasterDiesAfterItsKeepAliveTime() throws Exception
	{
		def.setKeepAliveTime(60000);
		// Acquired and released at once: lock count 0, yet the caster lives until keep-alive runs
		// out.
		MediaCasterStreamItem item = map.acquireAndRelease("cam1", null, null, def);
		RecordingMediaCaster caster = (RecordingMediaCaster)item.getMediaCaster();
		Assert.assertEquals(0, item.getLockCount());
		Assert.assertFalse(item.doWatchdog());
		Assert.assertFalse(caster.shutdown);

		// The watchdog reads the keep-alive from the def when it runs; 1 ms and a 5 ms sleep make
		// it overdue.
		def.setKeepAliveTime(1);
		Thread.sleep(5);
		Assert.assertTrue(item.doWatchdog());
		Assert.assertTrue(caster.shutdown);
		Assert.assertFalse(item.isValid());
	}
}
