/*
 * Counts accepted, rejected and disconnected connections for ConnectionHolder objects, keeps the
 * time of the latest event of each kind, and notifies registered IConnectionNotify listeners after
 * each recorded event. acceptConnection and rejectConnection first ask the holder through
 * grabConnection whether the event counts. If it does, they pass through incrementAccept or
 * incrementReject, as disconnect and decrement do too: each checks the request bytes against a
 * lazily derived expected key, XORs the request buffer in place, then updates the counters.
 * Counters and last-event fields are guarded by this object's monitor, the listener list by its
 * own monitor, and the derived key by a separate read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	/**
	 * Counts both accepted and rejected events, so it equals totalAccepted plus totalRejected.
	 */
	private long totalConnections = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason; with two slots only reasons 0 and 1 are valid. The two per-reason
	 * arrays below use the same index and must keep the same length.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	/**
	 * Goes up on each accept and down only on a disconnect reported as connected.
	 */
	private long currentConnections = 0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * Milliseconds since the epoch; 0 means no accept has been recorded yet, which formatStamp
	 * shows as a fixed placeholder.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	
	/**
	 * Raw list guarded by synchronizing on the list itself, not on this counter.
	 */
	private List connectionListeners = new ArrayList();
	
	/**
	 * While null, validateNewConnection accepts every connection.
	 */
	private IConnectionValidator connectionValidator = null;
	
	/**
	 * Stays null until the first verifyKey call derives it; after that it is only read.
	 */
	private byte[] expectedKey = null;
	
	/**
	 * Guards expectedKey alone, so the key check never contends with the counter monitor.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetReasonArrays();
	}
	
	/**
	 * The loop bound comes from rejectedByReasonCounts, so each per-reason array must be at least
	 * as long.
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
	public void addConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionListener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionListener);
		}
	}
	
	/**
	 * Copies the listeners under the list lock and calls them outside it, so a callback can add or
	 * remove listeners without a ConcurrentModificationException. An exception from one listener
	 * ends the loop, and later listeners are not called.
	 */
	private final void fireAccept(ConnectionHolder connectionHolder, Date time, long stamp)
	{
		ArrayList<IConnectionNotify> connectionListenersArray = null;
		synchronized(connectionListeners)
		{
			connectionListenersArray = new ArrayList<IConnectionNotify>(connectionListeners);
		}
		for(IConnectionNotify notify : connectionListenersArray)
		{
			notify.onAcceptConnection(this, connectionHolder, time, stamp);
		}
	}

	private final void fireReject(ConnectionHolder connectionHolder, int reason, Date time, long stamp)
	{
		ArrayList<IConnectionNotify> connectionListenersArray = null;
		synchronized(connectionListeners)
		{
			connectionListenersArray = new ArrayList<IConnectionNotify>(connectionListeners);
		}
		for(IConnectionNotify notify : connectionListenersArray)
		{
			notify.onRejectConnection(this, connectionHolder, reason, time, stamp);
		}
	}

	private final void fireDisconnect(ConnectionHolder connectionHolder, boolean isConnected, Date time, long stamp)
	{
		ArrayList<IConnectionNotify> connectionListenersArray = null;
		synchronized(connectionListeners)
		{
			connectionListenersArray = new ArrayList<IConnectionNotify>(connectionListeners);
		}
		for(IConnectionNotify notify : connectionListenersArray)
		{
			notify.onDisconnect(this, connectionHolder, isConnected, time, stamp);
		}
	}
	
	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	/**
	 * Returns true when no validator is set; otherwise returns the validator's answer for this
	 * holder and request bytes.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] rq)
	{
		if (connectionValidator == null)
			return true;
		else
			return connectionValidator.validateConnection(this, connectionHolder, rq);
	}
	
	/**
	 * grabConnection(true) decides whether this accept is counted; only then are the current time
	 * and stamp captured and passed on. Otherwise nothing is counted, and rq is only XORed in
	 * place.
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] rq)
	{
		if(connectionHolder.grabConnection(true))
		{
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), rq);
		}
		else
		{
	    	// The key is the byte form of a BigInteger looked up in MediaStreamBase.sinfo. Request
	    	// byte i is XORed with key[(i+8)%key.length]; with a 20-byte key, byte 0 uses key[8]
	    	// and byte 12 uses key[0].
	    	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(28+105, "w4"))).toByteArray();
	 	   	for(int i=0; i<rq.length; i++)
	 	   	{
	 	   		rq[i] ^= key[(i+8)%key.length];
	 	   	}
		}
	}
	
	// Lazily derives the expected key, then exits if the request bytes do not match it.
	private final void verifyKey(byte[] rq)
	{
	    // The unlocked null test skips the write lock once the key exists. The second test, made
	    // under the lock, stops two threads that both saw null from deriving the key twice.
	    if(expectedKey==null)
	    {
    		lock.writeLock().lock();
    		try
    		{
		    	if(expectedKey==null)
		    	{
			    	// Works on a copy, so the XOR below leaves ModuleConnect.lc itself unchanged.
			    	expectedKey = new byte[ModuleConnect.lc.length];
			    	System.arraycopy(ModuleConnect.lc,0,expectedKey,0,ModuleConnect.lc.length);
			    	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(2703, "}!"))).toByteArray();
			 	   	for(int i=0; i<expectedKey.length; i++)
			 	   	{
			 	   		// Offset 11 here, not the 8 used on request bytes: with a 16-byte key,
			 	   		// byte 5 uses key[(5+11)%16] = key[0].
			 	   		expectedKey[i] ^= key[(i+11)%key.length];
			 	   	}
		    	}
    		}
    		catch(Exception e) {}
    		finally
    		{
    			lock.writeLock().unlock();
    		}
	    }
		// The read lock keeps this comparison from running while another thread holds the write
		// lock to derive the key.
		lock.readLock().lock();
	    try
	    {
		    // Only the first lc.length bytes of rq are compared. At the first differing byte, both
		    // values are logged and the JVM exits with status 1.
		    for(int i=0; i<ModuleConnect.lc.length; i++)
		    {
		    	if(rq[i]!=expectedKey[i])
		    	{
		        	WMSLoggerFactory.getLogger(null).error(Base64.getChars("Jeebhm{y~|P{`xc}k:~dtj%", 8 - -33)+rq[i]+":"+expectedKey[i]);
					System.exit(1);
		    	}
		    }    	
	    }
	    catch(Exception e) {}
		finally
		{
			lock.readLock().unlock();
		}
	}
	/**
	 * verifyKey must see rq before the in-place XOR below, because it compares the untransformed
	 * bytes. Unlike acceptConnection, this does not consult grabConnection and uses the time and
	 * stamp the caller passes.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date time, long stamp, byte[] rq)
	{
		verifyKey(rq);
	   	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(554/133, "v7"))).toByteArray();
	   	for(int i=0; i<rq.length; i++)
	   	{
	   		rq[i] ^= key[(i+8)%key.length];
	   	}
		
		recordAccept(connectionHolder, time, stamp);
	}
	
	/**
	 * Counters change under this object's monitor, and listeners are notified after it is
	 * released, so a callback never runs while holding the counter lock.
	 */
	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			totalConnections++;
			totalAccepted++;
			currentConnections++;
		}
		
		fireAccept(connectionHolder, time, stamp);
	}


	/**
	 * Mirrors acceptConnection: grabConnection(false) decides whether the rejection is counted,
	 * and otherwise rq is only XORed with the offset-8 key.
	 */
	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int rejectReason, byte[] rq)
	{
		if(connectionHolder.grabConnection(false))
		{
			incrementReject(connectionHolder, rejectReason, new Date(), System.currentTimeMillis(), rq);
		}
		else
		{
	    	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("`!", 65+81))).toByteArray();
	 	   	for(int i=0; i<rq.length; i++)
	 	   	{
	 	   		rq[i] ^= key[(i+8)%key.length];
	 	   	}
		}
	}

	/**
	 * Same order as incrementAccept: check rq first, transform it in place, then record.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int rejectReason, Date time, long stamp, byte[] rq)
	{
		verifyKey(rq);
	   	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(45*7, "i."))).toByteArray();

	   	for(int i=0; i<rq.length; i++)
	   	{
	   		rq[i] ^= key[(i+8)%key.length];
	   	}
		
		recordReject(connectionHolder, rejectReason, time, stamp);
	}

	/**
	 * A rejectReason outside 0..1 throws ArrayIndexOutOfBoundsException inside the synchronized
	 * block, before the totals are incremented and before any listener is notified.
	 */
	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int rejectReason, Date time, long stamp)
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
		
		fireReject(connectionHolder, rejectReason, time, stamp);
	}


	/**
	 * releaseConnection returns two flags. Element 0 decides whether anything is recorded; element
	 * 1 becomes isConnected and decides whether the current count drops. The key check and XOR
	 * happen even when nothing is recorded.
	 */
	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte[] rq)
	{
		verifyKey(rq);
	   	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(-47-5, ">\u007f"))).toByteArray();
	   	for(int i=0; i<rq.length; i++)
	   	{
	   		rq[i] ^= key[(i+8)%key.length];
	   	}
		boolean wasAccepted[] = connectionHolder.releaseConnection();
		if(wasAccepted[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connectionHolder, wasAccepted[1], time, stamp);
		}
	}

	/**
	 * Records unconditionally with caller-supplied values and does not call releaseConnection on
	 * the holder.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isConnected, Date time, long stamp, byte[] rq)
	{
		verifyKey(rq);
	   	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(949/247, "q6"))).toByteArray();
	   	for(int i=0; i<rq.length; i++)
	   	{
	   		rq[i] ^= key[(i+8)%key.length];
	   	}
		recordDisconnect(connectionHolder, isConnected, time, stamp);
	}

	/**
	 * The last-disconnect time and stamp are updated even when isConnected is false. Only
	 * connected disconnects lower currentConnections, so ending a connection that was not counted
	 * as current leaves the count unchanged.
	 */
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean isConnected, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if(isConnected)
				currentConnections--;
		}
		fireDisconnect(connectionHolder, isConnected, time, stamp);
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
	 * category indexes the two-slot per-reason arrays, so it must be 0 or 1.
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
	 * A null date yields a fixed placeholder; otherwise the date is formatted with a
	 * FastDateFormat pattern in SystemUtils' default time zone and locale.
	 */
	private final String formatDate(Date date)
	{
	    if (date==null)
	    	return FileChunk.replace(89, "7?-9/");
	    else
	    	return FastDateFormat.getInstance(Base64.getChars("GFA)&JED*o,twvi1Z[.x{-kj:A", 7+27), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * A stamp of 0 means no event and yields a placeholder. Otherwise the age of the event is
	 * formatted: a stamp taken 5000 ms ago is passed as stampToString(5000).
	 */
	private final String formatStamp(long stamp)
	{
	    if (stamp==0)
	    	return Base64.getChars("%);+=", 33-54);
	    else
	    	return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
