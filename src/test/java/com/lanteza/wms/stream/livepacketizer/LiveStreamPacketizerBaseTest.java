package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.util.List;

public class LiveStreamPacketizerBaseTest
{
	private StreamTestEnv env = new StreamTestEnv(3);

	@After
	public void tearDown()
	{
		env.close();
	}

	/**
	 * Registers RecordingPacketizer under "rec" with property k=v, then creates it for cam1.
	 */
	private RecordingPacketizer create(boolean repeater)
	{
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem("rec", RecordingPacketizer.class.getName());
		item.setRepeater(repeater);
		item.getProperties().setProperty("k", "v");
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("rec", item);
		return (RecordingPacketizer)env.streams.getLiveStreamPacketizer("cam1", "rec", true);
	}

	@Test
	public void eventsRunInOrderOnThePool() throws Exception
	{
		RecordingPacketizer packetizer = create(false);
		Assert.assertNotNull(packetizer);
		Assert.assertSame(packetizer, env.streams.getLiveStreamPacketizer("cam1", "rec", false));
		Assert.assertEquals("v", packetizer.getProperties().getPropertyStr("k"));

		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.streams, 1, null);
		stream.setName("cam1");
		packetizer.startStream(stream);
		// Timecodes 1 to 45 make the order of the events checkable.
		for (int i = 1; i <= 45; i++)
		{
			AMFPacket packet = new AMFPacket(9, 1, 0);
			packet.setAbsTimecode(i);
			packetizer.handlePacket(stream, packet);
		}
		packetizer.resetStream(stream);

		// 1 start + 45 packets + 1 reset = 47 events.
		List<String> events = packetizer.awaitEvents(47);
		Assert.assertEquals(47, events.size());
		Assert.assertEquals("start:cam1", events.get(0));
		for (int i = 1; i <= 45; i++)
			Assert.assertEquals("packet:" + i, events.get(i));
		Assert.assertEquals("reset:cam1", events.get(46));
		// Events run on the stream pool's threads, not on the caller's.
		Assert.assertTrue(packetizer.threads.get(0).startsWith("streams-test-"));

		packetizer.shutdown();
		Assert.assertFalse(packetizer.isActive());
		// After shutdown this packet is dropped; the sleep gives a stray event time to show up.
		packetizer.handlePacket(stream, new AMFPacket(9, 1, 0));
		Thread.sleep(50);
		Assert.assertEquals(47, packetizer.events.size());
	}

	@Test
	public void idleStreamTimesOutAndIsRemoved()
	{
		RecordingPacketizer packetizer = create(false);
		long t0 = 1000000;

		// The first onIdle sets the reference time. Exactly streamStartupTimeout later the
		// packetizer is still kept.
		packetizer.onIdle(t0);
		packetizer.onIdle(t0 + packetizer.streamStartupTimeout);
		Assert.assertSame(packetizer, env.streams.getLiveStreamPacketizer("cam1", "rec", false));

		// touch restarts the clock. A full streamTimeout after it is still within limits, and one
		// more checkTimeoutInterval removes and shuts down the packetizer.
		packetizer.touch(t0 + packetizer.streamStartupTimeout);
		packetizer.onIdle(t0 + packetizer.streamStartupTimeout + packetizer.streamTimeout);
		Assert.assertSame(packetizer, env.streams.getLiveStreamPacketizer("cam1", "rec", false));
		Assert.assertTrue(packetizer.isActive());

		packetizer.onIdle(t0 + packetizer.streamStartupTimeout + packetizer.streamTimeout + packetizer.checkTimeoutInterval);
		Assert.assertNull(env.streams.getLiveStreamPacketizer("cam1", "rec", false));
		Assert.assertFalse(packetizer.isActive());
	}

	@Test
	public void streamThatNeverStartsTimesOut()
	{
		RecordingPacketizer packetizer = create(false);
		packetizer.onIdle(0);
		// With no touch, 1 ms past streamStartupTimeout is enough to remove it.
		packetizer.onIdle(packetizer.streamStartupTimeout + 1);
		Assert.assertNull(env.streams.getLiveStreamPacketizer("cam1", "rec", false));
	}

	@Test
	public void repeaterNeverTimesOut()
	{
		RecordingPacketizer packetizer = create(true);
		packetizer.onIdle(0);
		// A repeater is still kept even after ten startup timeouts.
		packetizer.onIdle(10L * packetizer.streamStartupTimeout);
		Assert.assertSame(packetizer, env.streams.getLiveStreamPacketizer("cam1", "rec", false));
	}
}
