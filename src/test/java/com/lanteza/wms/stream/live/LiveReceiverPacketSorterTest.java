package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Assert;
import org.junit.Test;

import java.util.List;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void releasesInTimecodeOrderAfterTheSortWindow()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket a = packet(9, 100);
		AMFPacket c = packet(8, 300);
		AMFPacket b = packet(9, 200);
		AMFPacket d = packet(18, 300);
		sorter.addVideo(a, 0);
		sorter.addAudio(c, 10);
		sorter.addVideo(b, 20);
		sorter.addData(d, 30);

		// The second add argument is the arrival time. A packet is released once arrival + window
		// <= now: a arrived at 0, so it is held at 99 and released at 105.
		Assert.assertTrue(sorter.getPackets(99, 100).isEmpty());

		List<AMFPacket> first = sorter.getPackets(105, 100);
		Assert.assertEquals(1, first.size());
		Assert.assertSame(a, first.get(0));

		// Released in timecode order, so b (200) goes before c (300) although c arrived first. c
		// and d share 300 and keep their arrival order.
		List<AMFPacket> rest = sorter.getPackets(200, 100);
		Assert.assertEquals(3, rest.size());
		Assert.assertSame(b, rest.get(0));
		Assert.assertSame(c, rest.get(1));
		Assert.assertSame(d, rest.get(2));
		Assert.assertTrue(sorter.getPackets(10000, 100).isEmpty());
	}

	@Test
	public void earlierTimecodeArrivingLateGoesFirst()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket late = packet(8, 50);
		AMFPacket early = packet(9, 100);
		sorter.addPacket(early, 0);
		sorter.addPacket(late, 5);

		// With a zero window everything that has arrived is released at once, still sorted by
		// timecode.
		List<AMFPacket> out = sorter.getPackets(5, 0);
		Assert.assertEquals(2, out.size());
		Assert.assertSame(late, out.get(0));
		Assert.assertSame(early, out.get(1));
	}
}
