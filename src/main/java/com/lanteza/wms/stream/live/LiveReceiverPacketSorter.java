package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps packets in ascending absolute timecode order and releases each one only after it has
 * waited sortTime since it was added.
 */
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet;
		long addTime;

		SortHolder(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
		}
	}

	private LinkedList<SortHolder> holders = new LinkedList<SortHolder>();

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		long timecode = packet.getAbsTimecode();
		// The scan starts at the tail because new packets usually sort last. Equal timecodes go
		// after the ones already held, so ties keep their arrival order. A packet smaller than all
		// others lands at the head.
		ListIterator<SortHolder> it = holders.listIterator(holders.size());
		while (it.hasPrevious())
		{
			if (it.previous().packet.getAbsTimecode() <= timecode)
			{
				// Step back over the packet just found so the insert goes after it, not before.
				it.next();
				break;
			}
		}
		it.add(new SortHolder(packet, addTime));
	}

	public synchronized List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// Only the head's addTime is checked, so a late-added packet at the head holds back every
		// packet behind it until it ages out.
		while (!holders.isEmpty() && holders.getFirst().addTime + sortTime <= now)
			ret.add(holders.removeFirst().packet);
		return ret;
	}
}
