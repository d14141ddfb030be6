/*
 * Mirrors client connections into the Apache Commons Modeler registry. When a client connects, the
 * client, its total and media IO performance counters, its properties and, if present, its MINA
 * IoSession are registered as managed components, each under a name built from the virtual host,
 * application, application instance and client id. On disconnect the same names are unregistered.
 * The enabled flag is set once in the constructor and gates both paths. An exception thrown while
 * registering is logged rather than passed to the caller of the notification.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public final static String CLIENT_OBJECTNAME = "";
	public final static String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Registration is on only if the server's admin interface object list holds this
		// listener's lowercased key. The list is checked once, so later changes to it do not
		// affect an existing listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 63 + 93).toLowerCase());
	}
	
	/**
	 * The application and instance names are URL-encoded, but the vhost name and client id are
	 * appended as they are. Each registered component adds its own suffix to this base.
	 */
	private final String buildObjectName(IClient client)
	{
		return FileChunk.replace(53 * 51, "")+vhost.getName() + "" +
			FileChunk.replace(-18 - 27, "")+URLUtils.encodeValue(application.getName()) + "" +
			Base64.getChars("", 7 * 55)+URLUtils.encodeValue(applicationInstance.getName()) + "" +
			Base64.getChars("", 257 / 81)+ client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Each registration appends a different suffix to the base name, so the components
				// of one client get separate entries.
				Registry.getRegistry(null,null).registerComponent(client,buildObjectName(client)+FileChunk.replace(35 + 65, ""),client.getClass().getName());	
				Registry.getRegistry(null,null).registerComponent(client.getTotalIOPerformanceCounter(),buildObjectName(client)+Base64.getChars("", 81 - 69),client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getMediaIOPerformanceCounter(),buildObjectName(client)+FileChunk.replace(379 / 120, ""),client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getProperties(),buildObjectName(client)+FileChunk.replace(1229 / 253, ""),client.getProperties().getClass().getName());
				// The cast to Client throws ClassCastException for any other IClient
				// implementation. That exception is caught below, and the four registrations above
				// stay in place.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null,null).registerComponent(ioSession,buildObjectName(client)+FileChunk.replace(100 + 43, ""),ioSession.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.getChars("", 85 - 30)+e.toString());
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Unregistering works by name only, so each suffix must produce the same name that
				// was used at connect time for its component to be removed.
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+Base64.getChars("", 110 + 17));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+Base64.getChars("", 43 * 45));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+FileChunk.replace(11 * 17, ""));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+FileChunk.replace(33 * 25, ""));
				// The IoSession entry is removed only when the client still has a session at
				// disconnect, which matches the conditional registration.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+FileChunk.replace(-31 - 4, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.getChars("", 5 - 49)+e.toString());
		}
	}

	/**
	 * Accept and reject do no registry work; only connect and disconnect change registrations.
	 */
	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}
}
