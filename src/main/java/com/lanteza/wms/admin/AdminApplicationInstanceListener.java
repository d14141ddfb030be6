/*
 * Mirrors each instance of one application into the admin layer. When an instance is created, it
 * can register the instance and several of its objects as components in the Commons Modeler
 * registry, under names built from the virtual host, the application and the instance name. It
 * then attaches five admin listeners to the instance. When the instance is destroyed, it
 * unregisters names built the same way and detaches the listeners it recorded. Listeners are kept
 * in five maps keyed by the instance and touched only while holding this object's lock, so destroy
 * finds the objects that create added.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves a single application of a single virtual host. AdminApplicationListener
 * creates one per application and attaches it to that application.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {
	public final static String APPLICATIONINSTANCE_OBJECTNAME = "";
	public final static String APPLICATIONINSTANCE_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;

	/**
	 * Each map holds the listener attached to an instance, keyed by that instance. These HashMaps
	 * are not thread-safe, which is why every access sits in a synchronized block. If create runs
	 * twice for the same instance, the second put replaces the first entry, and the first listener
	 * stays attached with no entry left to remove it.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * The true default is always overwritten by the constructor, so the server's admin setting
	 * decides registration.
	 */
	private boolean registrationEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;

		// This is evaluated once per listener, from the server's admin interface object list.
		// Later changes to that list do not affect this object.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.replace(4, "").toLowerCase());
	}

	/**
	 * Prefixes every object name for an instance: a fixed lead, the vhost name, a fixed segment,
	 * the application name, another segment, and the instance name. Only the instance name is
	 * URL-encoded, so its characters cannot break the name syntax. The result depends only on
	 * these three names, so create and destroy build the same prefix.
	 */
	private final String buildObjectName(IApplicationInstance appInstance) {
		StringBuffer name = new StringBuffer();
		name.append(FileChunk.replace(6, ""));
		name.append(vhost.getName());
		name.append("");
		name.append(Base64.getChars("", 57));
		name.append(application.getName());
		name.append("");
		name.append(FileChunk.replace(39, ""));
		name.append(URLUtils.encodeValue(appInstance.getName()));
		return name.toString();
	}

	/**
	 * Registration runs before any listener is attached. If any registerComponent call throws,
	 * control jumps to the catch, and the instance gets no admin listeners at all.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		try {
			if (registrationEnabled) {
				// Each call passes the object, the instance prefix plus a suffix that tells the
				// components apart, and the object's runtime class name as the component type.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + FileChunk.replace(150, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + FileChunk.replace(8, ""), appInstance.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + FileChunk.replace(147, ""), appInstance.getConnectionCounter().getClass().getName());

				// Indexed counters 0, 1 and 2 come first, then 4 before 3. Each gets its own
				// suffix, so this order only affects registration order.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + Base64.getChars("", 127), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + FileChunk.replace(2501, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + Base64.getChars("", 93), appInstance.getConnectionCounter(2).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + Base64.getChars("", 2583), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + FileChunk.replace(10, ""), appInstance.getConnectionCounter(3).getClass().getName());

				// The I/O performance counters follow the same pattern as the connection counters:
				// the aggregate first, then the indexed ones.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance) + FileChunk.replace(5, ""), appInstance.getIOPerformanceCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance) + Base64.getChars("", 693), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance) + FileChunk.replace(22, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance) + Base64.getChars("", 4), appInstance.getIOPerformanceCounter(2).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance) + FileChunk.replace(40, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance) + Base64.getChars("", -12), appInstance.getIOPerformanceCounter(3).getClass().getName());

				// If getMediaCasterStreams() returned null, this line would throw. The catch would
				// then skip attaching every listener.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance) + Base64.getChars("", 22), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Each listener is stored before it is added to the instance, all under one lock. A
			// concurrent destroy therefore never sees a half-filled set of maps.
			synchronized (this) {
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same object is added twice, once with each flag value. Destroy removes it
				// with both values.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		} catch (Exception e) {
			// Only the exception's toString is logged, with no stack trace.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.getChars("", 925) + e.toString());
		}
	}

	/**
	 * Unregistering and detaching share one try block. An exception while unregistering leaves the
	 * listeners attached and still in the maps.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		try {
			if (registrationEnabled) {
				// Names are rebuilt from the instance at destroy time. This only matches the names
				// registered at create if the vhost, application and instance names produce the
				// same prefix.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(1927, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(34, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.getChars("", 137));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.getChars("", 148));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(56, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.getChars("", 969));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.getChars("", 3465));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.getChars("", 112));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(170, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(63, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.getChars("", 173));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(153, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(195, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(513, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.replace(142, ""));
			}

			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;

			// Only the map removals happen under the lock. The calls back into the instance below
			// run after the lock is released.
			synchronized (this) {
				clientListener = (AdminClientListener) clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener) moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);
			}

			// remove returned null if create never ran for this instance or destroy already ran.
			// The null checks skip detaching in those cases.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			// Detaches the shared-object listener for both flag values, mirroring the two adds in
			// create.
			if (sharedObjectListener != null) {
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		} catch (Exception e) {
			// The failure is logged and swallowed, so the caller of destroy never sees the
			// exception.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.replace(165, "") + e.toString());
		}
	}
}
