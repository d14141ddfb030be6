package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte and packet counters for one tracked response. Every member is synchronized on the tracker,
 * so queue, write and complete callbacks can update it from different threads.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until set, which marks a time not yet recorded.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds to both totals, so getSent does not change. Returns the new total size.
	 */
	public synchronized long incTotalSize(int bytes)
	{
		size += bytes;
		remaining += bytes;
		return size;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		// Bytes already written. For example, size 1000 and remaining 250 gives 750.
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
