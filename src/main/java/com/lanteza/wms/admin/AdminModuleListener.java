/*
 * Publishes the loaded modules of an application instance in the modeler registry. On load, the
 * module item is registered, along with its instance object if it has one. Both go under a name
 * made from the vhost, application, instance and module name, and on unload both are removed.
 * Registration is enabled once, at construction, by the server's admin interface object list.
 * Errors are logged rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public final static String MODULE_OBJECTNAME = "";
	public final static String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.replace(43 * 51, "").toLowerCase());
	}
	
	/**
	 * Only the application and instance names are URL-encoded; the vhost and module names are
	 * appended unchanged.
	 */
	private final String buildObjectName(ModuleItem module)
	{
		return Base64.getChars("", 2 + 41) +
			vhost.getName() + "" + Base64.getChars("", -40 - -23) +
			URLUtils.encodeValue(application.getName()) + "" + FileChunk.replace(-40 - 48, "") +
			URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.replace(49 - 54, "") +
			module.getName();
	}

	public void onModuleLoad(ModuleItem module)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null,null).registerComponent(module,buildObjectName(module)+Base64.getChars("", 26 - -51),module.getClass().getName());
				// A module item may have no instance object. A non-null instance gets its own
				// entry, typed by its runtime class.
				Object obj = module.getInstance();
				if (obj != null)
					Registry.getRegistry(null,null).registerComponent(obj,buildObjectName(module)+FileChunk.replace(47 * 51, ""),obj.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.replace(57 * 3, "")+e.toString());
		}
	}

	public void onModuleUnload(ModuleItem module)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(module)+FileChunk.replace(13 - -46, ""));
				// This repeats the load-time check, so unloading a module whose instance is null
				// skips the second name.
				if (module.getInstance() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(module)+Base64.getChars("", 11 * 5));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.getChars("", 114 + 70)+e.toString());
		}
	}
}
