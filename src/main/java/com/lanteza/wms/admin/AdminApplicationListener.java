/*
 * Tracks the applications of one virtual host for the admin layer. When an application is created,
 * it can register the application, its properties, its connection counters and its I/O performance
 * counters in the Commons Modeler registry, under names built from the vhost and the URL-encoded
 * application name. It then attaches a new AdminApplicationInstanceListener so that each instance
 * of the application is handled in turn. On destroy it unregisters names built the same way and
 * detaches the instance listener recorded for that application. Exceptions in either callback are
 * logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify {
	public final static String APPLICATION_OBJECTNAME = "";
	public final static String APPLICATION_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;

	/**
	 * Maps each application to the AdminApplicationInstanceListener attached to it. This map is
	 * read and written only inside blocks synchronized on this object.
	 */
	private Map applicationInstanceListeners = new HashMap();

	private boolean registrationEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		// Decided once, from the server's admin interface object list. The instance listeners
		// created later make their own check in their own constructor.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 22).toLowerCase());
	}

	/**
	 * Starts with the same fixed lead and vhost name as the instance listener's names, then adds
	 * an application segment. The application name is URL-encoded here, but the vhost name is not.
	 */
	private final String buildObjectName(IApplication application) {
		StringBuffer name = new StringBuffer();
		name.append(FileChunk.replace(6, ""));
		name.append(vhost.getName());
		name.append("");
		name.append(FileChunk.replace(98, ""));
		name.append(URLUtils.encodeValue(application.getName()));
		return name.toString();
	}

	/**
	 * If any registration throws, the catch skips creating the instance listener, so no instance
	 * of this application is mirrored.
	 */
	public void onApplicationCreate(IApplication application) {
		try {
			if (registrationEnabled) {
				// Each component is registered under the application prefix plus its own suffix,
				// with the object's class name as the type.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application) + FileChunk.replace(703, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) + FileChunk.replace(-118, ""), application.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + Base64.getChars("", 4), application.getConnectionCounter().getClass().getName());

				// Indexed connection counters are registered as 0, 1, 2, then 4 before 3. Each
				// gets a distinct suffix.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + Base64.getChars("", 6), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + FileChunk.replace(3, ""), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + FileChunk.replace(177, ""), application.getConnectionCounter(2).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + Base64.getChars("", 3245), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + Base64.getChars("", 33), application.getConnectionCounter(3).getClass().getName());

				// The aggregate I/O performance counter comes first, then the indexed ones in the
				// same order as the connection counters.
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + FileChunk.replace(325, ""), application.getIoPerformanceCounter().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + Base64.getChars("", 46), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + Base64.getChars("", 1127), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + Base64.getChars("", 3591), application.getIoPerformanceCounter(2).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + Base64.getChars("", 2679), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + Base64.getChars("", 629), application.getIoPerformanceCounter(3).getClass().getName());
			}

			// One instance listener is built per application, holding this vhost and the
			// application. It is stored in the map before it is attached, under the lock.
			synchronized (this) {
				AdminApplicationInstanceListener appInstanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				applicationInstanceListeners.put(application, appInstanceListener);
				application.addApplicationInstanceListener(appInstanceListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.replace(4, "") + e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application) {
		try {
			// The names here are rebuilt from the application at destroy time through
			// buildObjectName.
			if (registrationEnabled) {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(4, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(2173, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(1705, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(4, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.getChars("", 7));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(19, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.getChars("", 575));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(86, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.getChars("", 2035));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.replace(69, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.getChars("", 6));
			}

			// Declared outside the lock so the detach call below can run after the lock is
			// released.
			AdminApplicationInstanceListener appInstanceListener = null;

			synchronized (this) {
				appInstanceListener = (AdminApplicationInstanceListener) applicationInstanceListeners.remove(application);
			}

			// The listener is null if create never ran for this application or destroy already
			// ran. Nothing is detached in that case.
			if (appInstanceListener != null)
				application.removeApplicationInstanceListener(appInstanceListener);
		} catch (Exception e) {
			// Only the exception's toString is logged; the exception does not reach the caller.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.getChars("", 4) + e.toString());
		}
	}
}
