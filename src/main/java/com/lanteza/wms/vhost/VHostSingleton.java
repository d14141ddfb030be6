/*
 * Keeps a process-wide registry of virtual hosts keyed by name and sends their lifecycle events to
 * registered IVHostNotify listeners. getInstance with create set builds and stores a VHost, tells
 * the server if one was set, then fires the create event. init then configures that host, starts
 * its context logging and fires the init event. shutdown fires shutdown-start, shuts the host
 * down, drops it from the map and fires shutdown-complete. Each notify method walks a copy of the
 * listener list taken under its lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Name-to-host map; a name missing here makes getInstance return null unless create is
	 * requested.
	 */
	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Set through setServer; while null, newly created hosts are stored without informing a
	 * server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String vHostName)
	{
		return getInstance(vHostName, false);
	}
	
	/**
	 * Lookup-or-create: an existing host is returned unchanged, so repeated calls with create true
	 * for one name build only one VHost.
	 */
	public static IVHost getInstance(String vHostName, boolean create)
	{
		if (vhosts.get(vHostName) == null)
		{
			if (create)
			{
				VHost vhost = new VHost(vHostName);
				vhosts.put(vHostName, vhost);
				// The server hears of the new host before any listener receives onVHostCreate.
				if (server != null)
					((Server)server).onNewVHost(vhost);
				notifyVHostCreate(vhost);
			}
		}
		return (IVHost)vhosts.get(vHostName);
	}

	/**
	 * Does nothing for an unknown name, so the host must already exist through getInstance(name,
	 * true).
	 */
	public static void init(String vHostName, String cfgPath)
	{
		IVHost vhost = (IVHost)vhosts.get(vHostName);
		if (vhost != null)
		{
			vhost.init(cfgPath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.replace(59*59,"ortoi"), "vhost-start", 200, vHostName);
			notifyVHostInit(vhost);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	/**
	 * Listeners are notified even for an unknown name; both events then carry null, and the stop
	 * entry goes to the class logger instead of the host's logger.
	 */
	public static void shutdown(String vHostName)
	{
		IVHost vhost = (IVHost)vhosts.get(vHostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.replace(47 - -36,""), "vhost-stop", 200, vHostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.replace(38-10,""), "vhost-stop", 200, vHostName);
		
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		vhosts.remove(vHostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		// Returns a copy, so callers can iterate it while hosts are added or removed.
		return new ArrayList(vhosts.keySet());
	}
	
	public static void remove(String vHostName)
	{
		// Drops the entry without calling shutdown or notifying listeners.
		vhosts.remove(vHostName);
	}
	
	
	public  static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
		
	public  static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function,AMFDataList parameters)
	{
		ArrayList eventListeners = null;
		synchronized(listeners)
		{
			// Copy taken under the lock so callbacks run without holding it, and a listener that
			// adds or removes listeners does not disturb this loop.
			eventListeners = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iter = eventListeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify listener = iter.next();
			listener.onVHostClientConnect(vhost,client,function,parameters);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList eventListeners = null;
		synchronized(listeners)
		{
			eventListeners = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iter = eventListeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify listener = iter.next();
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList eventListeners = null;
		synchronized(listeners)
		{
			eventListeners = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iter = eventListeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify listener = iter.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList eventListeners = null;
		synchronized(listeners)
		{
			eventListeners = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iter = eventListeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify listener = iter.next();
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList eventListeners = null;
		synchronized(listeners)
		{
			eventListeners = new ArrayList(listeners);
		}
		Iterator<IVHostNotify> iter = eventListeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify listener = iter.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}
	
}
