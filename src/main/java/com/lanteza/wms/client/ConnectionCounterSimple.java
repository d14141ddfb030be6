/*
 * Keeps the same accept, reject and disconnect counters and last-event times as the listener-based
 * counters, but updates them directly with no listeners, validator or request-byte handling. Each
 * update method changes its fields in one block synchronized on this object, and every getter
 * synchronizes on the same monitor, so readers see the fields of one whole update. The holder
 * parameters are accepted but not used.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * Counts accepted plus rejected events.
	 */
	private long totalConnections = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two slots, so reject reasons 0 and 1 are the only valid indexes; the per-reason time and
	 * stamp arrays share that indexing.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	/**
	 * Only decrement with isConnected true lowers this value.
	 */
	private long currentConnections = 0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * A value of 0 means no accept has been recorded yet, and formatStamp shows a placeholder for
	 * it.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];

	public ConnectionCounterSimple()
	{
		resetReasonArrays();
	}
	
	/**
	 * The loop runs to the length of rejectedByReasonCounts, so the other per-reason arrays must
	 * be at least that long.
	 */
	private final void resetReasonArrays()
	{
		for(int i=0; i < rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0L;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0L;
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			totalConnections++;
			totalAccepted++;
			currentConnections++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int rejectReason, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[rejectReason] = time;
			lastConnectRejectedByReasonStamps[rejectReason] = stamp;
			rejectedByReasonCounts[rejectReason]++;
			totalConnections++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isConnected, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if(isConnected)
				currentConnections--;
		}
	}

	synchronized public long getCurrent()
	{
		return currentConnections;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	synchronized public long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	synchronized public Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	/**
	 * category must be 0 or 1, matching the per-reason array length.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int category)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[category]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int category)
	{
		return lastConnectRejectedByReasonStamps[category];
	}

 	public synchronized Date getLastConnectRejectedByReasonTime(int category)
	{
		return lastConnectRejectedByReasonTimes[category];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int category)
	{
		return formatDate(lastConnectRejectedByReasonTimes[category]);
	}

	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	synchronized public long getTotal()
	{
		return totalConnections;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}
	
	/**
	 * A null date yields a fixed placeholder; otherwise the date is formatted with SystemUtils'
	 * default time zone and locale.
	 */
	private final String formatDate(Date date)
	{
	    if (date==null)
	    	return Base64.getChars("#+95#", -64 - -45);
	    else
	    	return FastDateFormat.getInstance(FileChunk.replace(-40 - -60, "QPS;8TWV<y>fyx{#LM<je3yx,W"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * A stamp of 0 means no event yet. Otherwise the elapsed milliseconds since the stamp are
	 * formatted, so a stamp taken 2000 ms ago becomes stampToString(2000).
	 */
	private final String formatStamp(long stamp)
	{
	    if (stamp==0)
	    	return FileChunk.replace(875, "%);+=");
	    else
	    	return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
