/*
 * Drives admin registration over each virtual host's lifetime. onVHostCreate attaches an
 * idle-worker listener. onVHostInit registers the vhost and its watchdog thread, scheduler, thread
 * pools, counters, properties and stream types in the Commons Modeler registry, then attaches
 * application and acceptor listeners. onVHostShutdownComplete unregisters those names and detaches
 * all three listeners. The maps, keyed by vhost and touched only inside synchronized(this), keep
 * the child listeners so shutdown removes the same instances. The enabled flag gates only this
 * class's own registrations; child listeners are attached regardless and check their own flags.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	/**
	 * Vhost to AdminApplicationListener, filled in onVHostInit and emptied in
	 * onVHostShutdownComplete; raw HashMap, so reads need a cast.
	 */
	private Map applicationListeners = new HashMap();
	private boolean enabled = true;

	/**
	 * Same vhost keys as applicationListeners; the idle-worker map below is filled earlier, in
	 * onVHostCreate.
	 */
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();

	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 53 * 5).toLowerCase());
	}

	/**
	 * The vhost name is the only variable part; every component name in onVHostInit and
	 * onVHostShutdownComplete starts with this.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		return FileChunk.replace(1246 / 253, "")+vhost.getName();
	}

	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// Attached whether or not this listener is enabled; the child checks its own flag when
			// workers are created.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(this.adminAgent,vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the caller of this notification sees no
			// exception.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.getChars("", 23 - -40)+e.toString());
		}
	}
	
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				
				String objname = buildObjectName(vhost);
				// Each call pairs an object with objname plus its own suffix;
				// onVHostShutdownComplete must unregister the same names, so adding or dropping a
				// component here needs a matching line there.
				Registry.getRegistry(null, null).registerComponent(vhost, objname+FileChunk.replace(751 / 146, ""), vhost.getClass().getName());
				// The cast requires vhost to be a VHost; any other IVHost throws
				// ClassCastException, which the catch below logs, skipping the remaining
				// registrations and the listener setup.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objname+Base64.getChars("", 51 * 9), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objname+FileChunk.replace(31 * 19, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objname+Base64.getChars("", 60 - 62), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objname+Base64.getChars("", -46 - 55), vhost.getTransportThreadPool().getClass().getName());
				// The no-argument counter is registered first, then the indexed counters in the
				// order 0, 1, 2, 4, 3; the connection counters below follow the same pattern.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objname+Base64.getChars("", 19 * 33), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objname+FileChunk.replace(61 * 45, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objname+Base64.getChars("", -9 - -25), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objname+FileChunk.replace(-34 - -30, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objname+FileChunk.replace(-50 - -2, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objname+FileChunk.replace(70 + 5, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objname+FileChunk.replace(53 - -10, ""), vhost.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objname+Base64.getChars("", -21 + 91), vhost.getConnectionCounter().getClass().getName());				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objname+Base64.getChars("", 23 * 59), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objname+Base64.getChars("", 53 * 17), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objname+Base64.getChars("", 156 / 32), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objname+Base64.getChars("", 265 / 71), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objname+Base64.getChars("", 1194 / 212), vhost.getConnectionCounter(3).getClass().getName());

				// A null stream list skips only the per-type registration; the listener setup
				// still runs.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes!=null)
				{
					Iterator<String> i = streamTypes.getStreamTypeNames().iterator();
					String type;
					StreamItem streamItem;
					while (i.hasNext())
					{
						type = i.next();
						streamItem = streamTypes.getStreamDef(type);

						// Each stream type yields two names, one for the StreamItem from
						// getStreamDef and one for its properties, both built from objname, the
						// type name and fixed fragments.
						Registry.getRegistry(null, null).registerComponent(streamItem, objname+FileChunk.replace(1081 / 186, "")+type+Base64.getChars("", 19 * 15), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), objname+Base64.getChars("", 488 / 139)+type+Base64.getChars("", 29 - -43), streamItem.getProperties().getClass().getName());

					}
				}

			}

			// Runs after registration in the same try, so an exception from any registration above
			// leaves this vhost without application and acceptor listeners.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(this.adminAgent,vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(this.adminAgent,vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.replace(28 + 79, "")+e.toString());
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{

	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String objname = buildObjectName(vhost);
				// Eighteen fixed names are removed, the same count as the components registered in
				// onVHostInit; stream-type names are rebuilt from the current stream list.
				Registry.getRegistry(null, null).unregisterComponent(objname+Base64.getChars("", 397 / 79));
				Registry.getRegistry(null, null).unregisterComponent(objname+FileChunk.replace(812 / 221, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname+Base64.getChars("", 63 * 33));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 13 * 49));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(1162 / 211, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(854 / 172, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(110 + 118, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 27 * 19));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(42 - -46, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", -33 - 11));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 28 + 36));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(53 * 23, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 83 - 60));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 35 * 39));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 750 / 219));
				Registry.getRegistry(null, null).unregisterComponent(objname + Base64.getChars("", 326 / 47));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(16 - -9, ""));
				Registry.getRegistry(null, null).unregisterComponent(objname + FileChunk.replace(43 * 17, ""));

				// Stream types are read again here, so only types still in the list have their two
				// names removed.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes!=null)
				{
					Iterator<String> i = streamTypes.getStreamTypeNames().iterator();
					String type;
					while (i.hasNext())
					{
						type = i.next();
						Registry.getRegistry(null, null).unregisterComponent(objname+Base64.getChars("", 70 + 40)+type+FileChunk.replace(-35 - -45, ""));
						Registry.getRegistry(null, null).unregisterComponent(objname+Base64.getChars("", 83 + 106)+type+FileChunk.replace(49 + 26, ""));
					}
				}
				
			}

			AdminApplicationListener applicationlistener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Entries are taken out under the lock, but the vhost removal calls run after it is
			// released, so this monitor is not held while the vhost updates its listener lists.
			synchronized(this)
			{
				applicationlistener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			// Null when no listener was stored for this vhost, for example when onVHostInit failed
			// before its listener block.
			if(applicationlistener!=null)
			vhost.removeApplicationListener(applicationlistener);
			if(acceptorListener!=null)
			vhost.removeAcceptorListener(acceptorListener);
			if(idleWorkerListener!=null)
			vhost.removeIdleWorkerListener(idleWorkerListener);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.getChars("", 865 / 203)+e.toString());
		}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
}
