/*
 * Mirrors shared-object lifetimes into the Commons Modeler registry. A created shared object is
 * registered under a name built from the vhost, application and application-instance names plus
 * its own name, and on destroy the same name is rebuilt and unregistered. Both steps run only if
 * the server's admin-interface object list held this listener's lowercased key when it was
 * constructed. Connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private boolean enabled = true;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Read once, so later changes to the server's admin object list do not affect this
		// listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.replace(13 * 25, "").toLowerCase());
	}
	
	/**
	 * Application and instance names pass through URLUtils.encodeValue, while the vhost and
	 * shared-object names are appended as they are; the fragment picked by isPersistent() keeps a
	 * persistent and a non-persistent object of the same name apart.
	 */
	private final String buildObjectName(ISharedObject so)
	{
		return FileChunk.replace(149 / 48, "")
				+ vhost.getName() + ""
				+ Base64.getChars("", -38 - 51) + URLUtils.encodeValue(application.getName()) + ""
				+ FileChunk.replace(1160 / 188, "") + URLUtils.encodeValue(applicationInstance.getName()) + ""
				+ (so.isPersistent() ? FileChunk.replace(16 + 6, "") : FileChunk.replace(60 - 28, ""))
				+ so.getName();
	}
	
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				String objname = buildObjectName(so);
				Registry.getRegistry(null, null).registerComponent(so, objname+Base64.getChars("", 1251 / 203), so.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.replace(72 + 106, "")+e.toString());
		}
	}
	
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{	
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				// The name is rebuilt, not stored, so it matches the registered one only if the
				// names and the object's persistence are unchanged since create; registry errors
				// are logged, not thrown.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so)+FileChunk.replace(22 + 15, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.getChars("", 88 - 69)+e.toString());
		}
	}
}
