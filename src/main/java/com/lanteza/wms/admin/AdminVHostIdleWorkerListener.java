/*
 * Registers each idle worker of one vhost as a Commons Modeler component when the worker is
 * created, and unregisters it when it is destroyed, under a name keyed by the vhost name and the
 * worker's index. Both steps happen only if the server's admin-interface object list held this
 * listener's lowercased key at construction. Registry errors are caught and logged, so they never
 * reach the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{	
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.replace(38 + 86, "").toLowerCase());
	}
	
	private final String buildObjectName(IdleWorkerUtil idleWorker)
	{
		// getIndex() is the only per-worker part, so two workers of this vhost with the same index
		// would share one name.
		return FileChunk.replace(297 / 71, "")
				+ vhost.getName() + ""
				+ Base64.getChars("", 970 / 214)
				+ FileChunk.replace(83 + 36, "") + idleWorker.getIndex();
	}

	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				String objname = buildObjectName(idleWorker);
				Registry.getRegistry(null, null).registerComponent(idleWorker, objname, idleWorker.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.getChars("", -19 - 33)+e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.replace(21 * 13, "")+e.toString());
		}
	}
}
