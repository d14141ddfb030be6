package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A packetizer that writes down the events it is handed, and on which thread.
 */
public class RecordingPacketizer extends LiveStreamPacketizerBase
{
	public final List<String> events = new ArrayList<String>();
	public final List<String> threads = new ArrayList<String>();

	/**
	 * Both lists grow under one lock, so events.get(i) ran on threads.get(i). notifyAll wakes
	 * awaitEvents.
	 */
	private synchronized void record(String event)
	{
		events.add(event);
		threads.add(Thread.currentThread().getName());
		notifyAll();
	}

	/**
	 * Waits at most 5 s, in 50 ms steps. It returns a copy that may hold fewer than count events,
	 * so callers assert the size.
	 */
	public synchronized List<String> awaitEvents(int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (events.size() < count && System.currentTimeMillis() < end)
			wait(50);
		return new ArrayList<String>(events);
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		record("packet:" + packet.getAbsTimecode());
	}

	public void internalStartStream(IMediaStream stream)
	{
		record("start:" + stream.getName());
	}

	public void internalResetStream(IMediaStream stream)
	{
		record("reset:" + stream.getName());
	}
}
