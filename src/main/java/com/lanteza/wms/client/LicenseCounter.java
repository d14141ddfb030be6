/*
 * Counts license accepts, rejects and disconnects for LicenseHolder objects, keeps the latest time
 * of each kind, and notifies registered ILicenseNotify listeners after each recorded event.
 * acceptConnection and rejectConnection let the holder's grabConnection decide whether an event
 * counts. The counted path, and also disconnect and decrement, first checks the request bytes
 * against a lazily derived expected key, XORs the request buffer in place, and then updates the
 * fields under this object's monitor. The listener list has its own monitor, the derived key its
 * own read-write lock, and the license type is fixed at construction.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Assigned only in the constructor and returned unsynchronized by getLicenseType.
	 */
	private int licenseType = 0;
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
	 * Goes up on each accept and down only on a disconnect reported as connected.
	 */
	private long currentConnections = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	/**
	 * While null, validateNewConnection accepts every license request.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by synchronizing on the list itself; the fire methods iterate over copies.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Null until the first verifyKey call derives it.
	 */
	private byte[] expectedKey = null;
	/**
	 * Guards only expectedKey, separate from the counter monitor.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetReasonArrays();
	}

	/**
	 * The loop bound comes from rejectedByReasonCounts, so each per-reason array must be at least
	 * as long.
	 */
	private final void resetReasonArrays()
	{
		for(int i = 0; i < rejectedByReasonCounts.length; i++)
		{
			rejectedByReasonCounts[i] = 0L;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0L;
		}
	}

	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	/**
	 * Returns true with no validator set; otherwise returns the validator's result for this holder
	 * and request bytes.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] rq)
	{
		if(licenseValidator == null)
			return true;
		else
			return licenseValidator.validateLicense(this, licenseHolder, rq);
	}

	/**
	 * Only when grabConnection(true) succeeds are the current time and stamp captured and counted.
	 * Otherwise rq is XORed in place with key[(i+8)%key.length], where key is the byte form of a
	 * BigInteger from MediaStreamBase.sinfo.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] rq)
	{
		if(licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), rq);
		}
		else
		{
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("q6", (434 / 111)))).toByteArray();
			for(int i = 0; i < rq.length; i++)
			{
				rq[i] ^= key[(i + 8) % key.length];
			}
		}
	}

	// Lazily derives the expected key, then exits if the request bytes do not match it.
	private final void verifyKey(byte[] rq)
	{
		// The unlocked test avoids the write lock once the key exists; the locked re-test keeps
		// two racing threads from deriving it twice.
		if(expectedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if(expectedKey == null)
				{
					// Works on a copy so that ModuleConnect.lc itself is not modified by the XOR
					// below.
					expectedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
					byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(-24 - -55, "m1"))).toByteArray();
					for(int i = 0; i < expectedKey.length; i++)
					{
						// Key offset 11: with a 16-byte key, byte 5 uses key[0].
						expectedKey[i] ^= key[(i + 11) % key.length];
					}
				}
			}
			catch(Exception e)
			{}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		// The read lock keeps the comparison from overlapping a derivation held under the write
		// lock.
		lock.readLock().lock();
		try
		{
			// Compares the first lc.length request bytes; on the first mismatch, both byte values
			// are logged and the JVM exits with status 1.
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if(rq[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("Fiifli\u007feb`L\u007fd|gqg6r`pn!", (820 / 151)) + rq[i] + ":" + expectedKey[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date time, long stamp, byte[] rq)
	{
		verifyKey(rq);
		byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("{8", (17 * 25)))).toByteArray();
		for(int i = 0; i < rq.length; i++)
		{
			rq[i] ^= key[(i + 8) % key.length];
		}

		recordAccept(licenseHolder, time, stamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			totalConnections++;
			totalAccepted++;
			currentConnections++;
		}

		fireAccept(licenseHolder, time, stamp);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int rejectReason, byte[] rq)
	{
		if(licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, rejectReason, new Date(), System.currentTimeMillis(), rq);
		}
		else
		{
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("-r", (39 * 9)))).toByteArray();
			for(int i = 0; i < rq.length; i++)
			{
				rq[i] ^= key[(i + 8) % key.length];
			}
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int rejectReason, Date time, long stamp, byte[] rq)
	{
		verifyKey(rq);
		byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(494 / 130, "q6"))).toByteArray();

		for(int i = 0; i < rq.length; i++)
		{
			rq[i] ^= key[(i + 8) % key.length];
		}

		recordReject(licenseHolder, rejectReason, time, stamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int rejectReason, Date time, long stamp)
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

		fireReject(licenseHolder, rejectReason, time, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] rq)
	{
		verifyKey(rq);
		byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("q6", (64 + 67)))).toByteArray();
		for(int i = 0; i < rq.length; i++)
		{
			rq[i] ^= key[(i + 8) % key.length];
		}
		boolean wasAccepted[] = licenseHolder.releaseConnection();
		if(wasAccepted[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, wasAccepted[1], time, stamp);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean isConnected, Date time, long stamp, byte[] rq)
	{
		verifyKey(rq);
		byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("\"c", (100 + -20)))).toByteArray();
		for(int i = 0; i < rq.length; i++)
		{
			rq[i] ^= key[(i + 8) % key.length];
		}
		recordDisconnect(licenseHolder, isConnected, time, stamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean isConnected, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if(isConnected)
				currentConnections--;
		}
		fireDisconnect(licenseHolder, isConnected, time, stamp);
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
	 * A null date yields a fixed placeholder; otherwise the date is formatted in SystemUtils'
	 * default time zone and locale.
	 */
	private final String formatDate(Date date)
	{
		if(date == null)
			return Base64.getChars("/'5!7", (59 * 51));
		else
			return FastDateFormat.getInstance(Base64.getChars("@CB$)GFA-j/ihkj4]^-ut ho=D", (35 * 23)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * 0 means no event yet. Otherwise the elapsed time is formatted, so a stamp taken 3000 ms ago
	 * becomes stampToString(3000).
	 */
	private final String formatStamp(long stamp)
	{
		if(stamp == 0)
			return Base64.getChars("hb~lx", 638 / 101);
		else
			return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(licenseListener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(licenseListener);
		}
	}

	/**
	 * Copies the listener list under its lock and calls listeners outside it, so callbacks may add
	 * or remove listeners. An exception from one listener stops the rest from being notified.
	 */
	private final void fireAccept(LicenseHolder licenseHolder, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> licenceListenersArray = null;
		synchronized(licenseListeners)
		{
			licenceListenersArray = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify licenseNotify : licenceListenersArray)
		{
			licenseNotify.onAcceptLicense(this, licenseHolder, time, stamp);
		}
	}

	private final void fireReject(LicenseHolder licenseHolder, int reason, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> licenceListenersArray = null;
		synchronized(licenseListeners)
		{
			licenceListenersArray = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify licenseNotify : licenceListenersArray)
		{
			licenseNotify.onRejectLicense(this, licenseHolder, reason, time, stamp);
		}
	}

	private final void fireDisconnect(LicenseHolder licenseHolder, boolean isConnected, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> licenceListenersArray = null;
		synchronized(licenseListeners)
		{
			licenceListenersArray = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify licenseNotify : licenceListenersArray)
		{
			licenseNotify.onDisconnect(this, licenseHolder, isConnected, time, stamp);
		}
	}

}
