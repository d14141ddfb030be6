/*
 * Manages the named application instances of one virtual host. getAppInstance creates and
 * registers an instance the first time it is asked for, stopAppInstance shuts one down and
 * unregisters it, and doWatchdog unloads idle instances during a periodic pass. All reads of the
 * instance map happen under the virtual host's application read lock, and all creation or removal
 * happens under its write lock. I/O totals are built up by folding each instance's counters into
 * application-level counters. Connection and license events from instances reach application-level
 * counters through the inner notifier classes, which check a byte round-trip on every event.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Keys are names after ApplicationInstance.fixName normalisation when added by getAppInstance;
	 * the map is guarded by the virtual host's application lock, not by this object.
	 */
	private Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by its own monitor. The notify methods copy it before calling listeners.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Running totals, added to by updateIOPerformance for all instances and by stopAppInstance for
	 * each instance as it stops.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight slots indexed by the type argument; a type outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous addIOPerformance call, used as the baseline for addDifference; it
	 * is null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters indexed by license type; getAppInstance wires one LicenseNotifier per slot
	 * on each new instance.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Filled in the same loop as ioPerformanceByType, which works because both arrays have eight
	 * slots.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	/**
	 * Holds a static byte array that getX exposes.
	 */
	static class KeyHolder
	{
		static byte[] key = {};

	}

	public static byte[] getX()
	{
		return KeyHolder.key;
	}

	/**
	 * Fills every counter slot so later index lookups never see null. The first loop is bounded by
	 * ioPerformanceByType but also fills connectionCounters, so the two arrays must keep equal
	 * length.
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each license counter is given its own type index and the shared validator.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Stops every loaded instance under the application write lock and passes force through to
	 * each instance's shutdown. Names are copied first because stopAppInstance removes map
	 * entries, and doing that while iterating keySet would break the iteration.
	 */
	public void shutdown(boolean force)
	{
		List<String> appInstanceNames = new ArrayList<String>();

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.writeLock().lock();
		try
		{
			for (String appInstanceName : instances.keySet())
			{
				appInstanceNames.add(new String(appInstanceName));
			}

			for (String appInstanceName : appInstanceNames)
			{
				// getAppInstance normalises the name and returns the existing entry. It would
				// create an instance if the name were absent, which is why names are taken
				// straight from the map.
				IApplicationInstance appInstance = getAppInstance(appInstanceName);
				// The logging context is cleared before and after each stop so that one instance's
				// context does not carry into the next log lines.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					stopAppInstance(appInstance, force);
				VHostUtils.clearLoggingContext();
			}
			appInstanceNames.clear();
		}
		catch (Exception e)
		{
			// An exception ends the loop, and any remaining instances are left running; the
			// finally block still releases the write lock.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 54 - 33) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.writeLock().lock();
		try
		{
			// Normalised the same way getAppInstance normalises keys; an unknown name does
			// nothing.
			name = ApplicationInstance.fixName(name);
			ApplicationInstance appInstance = (ApplicationInstance) instances.get(name);
			if (appInstance != null)
			{
				// make sure all clients are disconnected
				appInstance.disconnectAllClients();
				// stop the application instance
				stopAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 5 * 21) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Returns 0 if reading the size throws. The read lock lets many readers count at the same
	 * time.
	 */
	public int getInstanceCount()
	{
		int instanceCount = 0;

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			instanceCount = instances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 122 + 113) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return instanceCount;
	}

	/**
	 * Returns a fresh list copied under the read lock, so callers can iterate it after the lock is
	 * released while instances come and go.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> instanceNames = new ArrayList<String>();

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			instanceNames.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(9 * 41, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return instanceNames;
	}

	@Override
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Stops without force. Unlike shutdownAppInstance, it does not disconnect clients first.
		stopAppInstance(appInstance, false);
	}

	/**
	 * The order matters. I/O totals are folded into the application counter before the instance
	 * shuts down, listeners hear of the destroy while the instance is still in the map, and the
	 * map entry is removed last. If any step throws, the entry stays in the map and the exception
	 * is logged and printed.
	 */
	private final void stopAppInstance(IApplicationInstance appInstance, boolean isForce)
	{
		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.writeLock().lock();
		try
		{
			String instanceName = appInstance.getName();
			// add the instance I/O performance to the application statistics
			((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
			// Logged through the instance's context logger with the application and instance
			// names.
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, FileChunk.replace(390 / 74, ""),
					"", 200, instanceName);
			appInstance.shutdown(isForce, true);
			notifyApplicationInstanceDestroy(appInstance);
			instances.remove(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(3 - -63, "") + e.toString());
			e.printStackTrace();

		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Works in two phases. Names are snapshotted under the read lock, then each instance is
	 * checked, and maybe stopped, under the write lock taken separately per name. Instances that
	 * survive get their own doWatchdog call after the lock is released.
	 */
	public void doWatchdog()
	{
		List<String> appInstanceNames = new ArrayList<String>();

		// One timestamp serves the whole pass, so every instance is measured against the same
		// moment.
		long timeNow = System.currentTimeMillis();

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			appInstanceNames.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 288 / 44) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (String appInstanceName : appInstanceNames)
		{
			boolean removeInstance = false;
			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();

			appLock.writeLock().lock();
			try
			{
				// Looked up again because another thread may have removed it since the snapshot; a
				// missing instance is skipped.
				appInstance = instances.get(appInstanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientslock = appInstance.getClientsLockObj();
					int clientCount = 0;
					int clientCountTotal = 0;
					long clientRemoveTime = 0;
					long casterCount = 0;
					long httpStreamerCount = 0;
					long rtpCount = 0;
					long pubCount = 0;
					long lastTouchTime = 0;
					int touchTimeout = 0;

					// Taken inside the application write lock, which sets the lock order as
					// application first and then clients.
					clientslock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						casterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpCount = appInstance.getRTPSessionCount();
						httpStreamerCount = appInstance.getHTTPStreamerSessionCount();
						pubCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();

						// Time since the last client was removed. Example: clientRemoveTime 1000
						// and timeNow 62000 give 61000, which exceeds an appTimeout of 60000.
						long elapsedTime = timeNow - clientRemoveTime;
						long appTimeout = appInstance.getApplicationTimeout();

						// The per-instance debug flag logs every value that the unload decision
						// below depends on.
						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(
									FileChunk.replace(-41 - 32, "") + appInstance.getContextStr() + Base64.getChars("", 9 * 17) + FileChunk.replace(33 - -43, "") + clientCount + Base64.getChars("", 1026 / 175) + casterCount + FileChunk.replace(35 - -1, "") + rtpCount + FileChunk.replace(112 + 94, "") + httpStreamerCount + Base64.getChars("", 714 / 214) + pubCount + FileChunk.replace(172 / 51, "") + clientCountTotal
											+ Base64.getChars("", 43 * 57) + appTimeout + Base64.getChars("", 19 * 45) + clientRemoveTime + Base64.getChars("", 27 - 22) + elapsedTime + FileChunk.replace(61 + 10, "") + appTimeout + FileChunk.replace(-38 - -21, "") + lastTouchTime + Base64.getChars("", 394 / 63) + (timeNow - lastTouchTime) + Base64.getChars("", 19 * 21) + touchTimeout + FileChunk.replace(427 / 125, ""));
						}
						// unload instance if no client connections and after a period of time
						if (clientCount == 0 && casterCount == 0 && rtpCount == 0 && httpStreamerCount == 0 && pubCount == 0 && clientCountTotal > 0)
							if (appTimeout > 0 && clientRemoveTime > 0 && elapsedTime > appTimeout && (lastTouchTime < 0 || timeNow - lastTouchTime > touchTimeout))
							{
								// Unloading requires no clients, casters, RTP sessions, HTTP
								// streamer sessions or publishers. At least one client must have
								// connected, the timeout and removal time must both be positive,
								// and the elapsed time must exceed the timeout. lastTouchTime must
								// also be negative or older than touchTimeout. Example:
								// lastTouchTime 0, touchTimeout 30000 and now 62000 give 62000 >
								// 30000, so the instance stops. stopAppInstance takes the
								// application write lock again while this thread holds it, so the
								// lock must allow re-entry.
								stopAppInstance(appInstance, false);
								// Marked so the per-instance watchdog is skipped below.
								removeInstance = true;
							}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(37 * 59, "") + e.toString());
					}
					finally
					{
						clientslock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(28 + 71, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// The per-instance watchdog runs outside both locks and only for instances that were
			// kept.
			if (appInstance != null && !removeInstance)
				((ApplicationInstance) appInstance).doWatchdog();

			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// Joins the virtual host home path, a separator string and the application name.
		String applicationPath = vhost.getHomePath() + Base64.getChars("", -40 - -43) + name;
		try
		{
			File applicationPathObj = new File(applicationPath);
			// mkdir creates only the last directory level and its result is not checked, so the
			// path is returned either way.
			if (!applicationPathObj.exists())
				applicationPathObj.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(86 + 8, "") + e.toString());
		}
		return applicationPath;
	}

	public String getConfigPath()
	{
		// An application-specific config path is tried first.
		String xmlPath = vhost.getHomePath() + FileChunk.replace(57 - -6, "") + name + FileChunk.replace(21 * 45, "");
		File fdXPath = new File(xmlPath);
		if (!fdXPath.exists())
			xmlPath = vhost.getHomePath() + FileChunk.replace(25 * 41, "");
		return xmlPath;
	}

	/**
	 * Unlike getAppInstance, this does not pass the name through fixName, so callers must pass the
	 * normalised form; it never creates an instance.
	 */
	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean isLoaded = false;

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			isLoaded = instances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(90 + 118, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return isLoaded;
	}

	/**
	 * Get or create. Under the write lock, a missing instance is built and put in the map, then
	 * wired to notifiers, initialised, started through onAppStart, announced to listeners and told
	 * its modules are loaded. If a step after the map insert throws, the exception is logged and
	 * the partly set up instance stays registered and is returned. It returns null only if
	 * construction itself throws.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		name = ApplicationInstance.fixName(name);

		IApplicationInstance appInstance = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.writeLock().lock();
		try
		{
			appInstance = instances.get(name);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(name, this);
				instances.put(name, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);

				// One ConnectionNotifier per instance routes that instance's connection events
				// into the application counters.
				ConnectionNotifier cn = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(cn);
				// One LicenseNotifier per license type, bounded by this application's twenty
				// counters, so the instance must provide a license counter for each index from 0
				// to 19.
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(ln);
				}
				((ApplicationInstance) appInstance).init();
				// Runs module start hooks before listeners hear of creation and before modules are
				// told they are loaded.
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance) appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + name, null, FileChunk.replace(48 + 94, ""),
						"", 200, name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 160 / 51) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appInstance;

	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(appInstanceListener);
		}
	}

	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(appInstanceListener);
		}
	}

	/**
	 * Listeners are called on a copy taken under the set's monitor, so callbacks run without the
	 * monitor held and may add or remove listeners. The call order follows the HashSet and is
	 * unspecified.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;

		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : listeners)
		{
			listener.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;

		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : listeners)
		{
			listener.onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * The instance list is copied under the read lock, and each instance then adds its counters
	 * into ioPerformance with no lock held.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;

		List<IApplicationInstance> appInstances = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			appInstances = new ArrayList<IApplicationInstance>(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", -57 - -5) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		if (appInstances != null)
		{
			if (debug && appInstances != null)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", -25 - 5) + appInstances.size());
			}

			for (IApplicationInstance appInstance : appInstances)
			{
				if (debug)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.replace(1161 / 239, "") + appInstance.getName());
				}

				((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * type must be 0 to 7 because it indexes the eight per-type counters.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IApplicationInstance> appInstances = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			appInstances = new ArrayList<IApplicationInstance>(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.replace(600 / 158, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		if (appInstances != null)
		{
			for (IApplicationInstance appInstance : appInstances)
			{
				((ApplicationInstance) appInstance).addIOPerformance(type, ioPerformanceByType[type]);
			}
		}

		return ioPerformanceByType[type];
	}

	/**
	 * Refreshes the totals, snapshots them with clone, and adds the change since the previous
	 * snapshot into the caller's counter, so repeated calls report each interval once. Example: a
	 * bytes-in total of 100 at the last call and 150 now adds 50. The first call passes a null
	 * baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter previous)
	{
		updateIOPerformance();

		// A clone is taken so that later updates to ioPerformance do not change the stored
		// snapshot.
		IOPerformanceCounter current = ioPerformance.clone();
		// add the difference since the last snapshot to the given counter
		previous.addDifference(current, lastIoPerformance);
		lastIoPerformance = current;

		return ioPerformance;
	}

	/**
	 * Same snapshot-and-difference scheme as the overload above, but kept per type; type must be 0
	 * to 7.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter previous)
	{
		updateIOPerformance(type);

		IOPerformanceCounter current = ioPerformanceByType[type].clone();
		// add the difference since the last snapshot to the given counter
		previous.addDifference(current, lastIoPerformanceByType[type]);
		lastIoPerformanceByType[type] = current;

		return ioPerformanceByType[type];
	}

	/**
	 * These getters read the running totals without refreshing them, so updateIOPerformance must
	 * run first for current values.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * type must be 0 to 7; other values throw.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Publishes uptime as a global log value by dividing the timer value by 1000.0. Example: 90500
	 * becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(22 + 97, ""), new Double(uptimeTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	@Override
	public String readAppConfig(String contextStr)
	{
		// contextStr is not used; the file is read from getConfigPath.
		return Server.readXMLConfig(getConfigPath());
	}

	@Override
	public boolean writeAppConfig(String contextStr, String configXML)
	{
		return Server.writeXMLConfig(getConfigPath(), configXML);
	}

	/**
	 * Returns null for a type of 20 or more. Only the upper bound is checked, so a negative type
	 * throws.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	/**
	 * Forwards license checks to the virtual host's validator after transforming the key.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application appInstance)
		{
			this.application = appInstance;
		}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key)
		{
			// The caller's key array is XORed in place, with each byte i paired with keynibble
			// byte (i + 8) modulo its length. Example: a keynibble of length 5 pairs key bytes 0,
			// 1 and 2 with indices 3, 4 and 0.
			byte[] keynibble = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", -65 - -58))).toByteArray();
			for (int i = 0; i < key.length; i++)
			{
				key[i] ^= keynibble[(i + 8) % keynibble.length];
			}

			return ((VHost) application.getVHost()).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, key);
		}
	}

	/**
	 * Checks a byte round-trip on each license event. The constructor stores ModuleConnect.lc
	 * XORed at offset 11, each event gives a copy of that to the matching application counter, and
	 * verifyBytes XORs the copy at offset 8 and compares it with the stored bytes. For the check
	 * to pass, the counter call must leave bytes that the offset-8 XOR maps back to the stored
	 * ones.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;

		public LicenseNotifier(Application appInstance)
		{
			this.application = appInstance;

			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] keynibble = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(13 * 3, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
			{
				expectedBytes[i] ^= keynibble[(i + 11) % keynibble.length];
			}
		}

		/**
		 * Logs both values and exits the JVM with status 1 at the first mismatch. The loop length
		 * comes from ModuleConnect.lc, so bytes must be at least that long.
		 */
		private final void verifyBytes(byte[] bytes)
		{
			byte[] keynibble = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(53 * 21, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= keynibble[(i + 8) % keynibble.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.replace(382 / 63, "") + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long totalAccept)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			// Indexed by the event's license type, so events from instance counter i update
			// application counter i.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, date, totalAccept, bytes);
			verifyBytes(bytes);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long totalReject)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, reason, date, totalReject, bytes);
			verifyBytes(bytes);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date date, long currentTotal)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, rejected, date, currentTotal, bytes);
			verifyBytes(bytes);
		}
	}

	/**
	 * Forwards connection checks to the virtual host's validator after XORing the caller's key
	 * array in place at offset 8, the same way LicenseValidator does.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application appInstance)
		{
			this.application = appInstance;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key)
		{
			byte[] keynibble = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 63 * 41))).toByteArray();
			for (int i = 0; i < key.length; i++)
			{
				key[i] ^= keynibble[(i + 8) % keynibble.length];
			}

			return ((VHost) application.getVHost()).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, key);
		}
	}

	/**
	 * Runs the same byte round-trip as LicenseNotifier. Each event also updates the simple
	 * per-type counter, which takes no bytes, and verification runs after both updates.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;

		public ConnectionNotifier(Application appInstance)
		{
			this.application = appInstance;

			// set up expected key
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] keynibble = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(-43 - -36, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
			{
				expectedBytes[i] ^= keynibble[(i + 11) % keynibble.length];
			}
		}

		private final void verifyBytes(byte[] bytes)
		{
			byte[] keynibble = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.replace(1278 / 238, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= keynibble[(i + 8) % keynibble.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 23 + 14) + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long totalAccept)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementAccept(connectionHolder, date, totalAccept, bytes);
			// application and Application.this are the same object, because getAppInstance
			// constructs the notifier with this. The connection type must be 0 to 7.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, totalAccept);
			verifyBytes(bytes);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long totalReject)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementReject(connectionHolder, reason, date, totalReject, bytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, date, totalReject);
			verifyBytes(bytes);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long currentTotal)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.decrement(connectionHolder, rejected, date, currentTotal, bytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, date, currentTotal);
			verifyBytes(bytes);
		}
	}

	/**
	 * Passes the caller's array to each instance in turn, so the array builds up results across
	 * all instances. The instances are copied under the read lock and visited after it is
	 * released.
	 */
	public void getProtocolUsage(boolean[] protocolList)
	{
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.readLock().lock();
		try
		{
			appInstances.addAll(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 338 / 68) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appInstances)
		{
			// Null entries are skipped.
			if (appInstance == null)
				continue;

			appInstance.getProtocolUsage(protocolList);
		}
	}
}
