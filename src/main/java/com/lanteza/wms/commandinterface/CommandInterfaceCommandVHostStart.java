/*
 * Starts a virtual host named by a required query parameter. A missing name gives 400, and any
 * exception gives 500. A host that is already running is left alone and still gets 200. Otherwise
 * the configuration is reloaded; a name absent from the reloaded host map gives 404, and a listed
 * host is started and gets 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public boolean canHandle(CommandInterfaceRequestMessage requestMsg) 
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage requestMsg, CommandInterfaceResponseMessage responseMsg) 
	{
		try
		{
			Server s = Server.getInstance();
			
			String vhostName = requestMsg.getQueryParam(Base64.getChars(COMMAND, 37*29));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.replace(-27-43,""));
				responseMsg.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.getChars(COMMAND, 82+41)+vhostName);
				
				// check if the vhost is running
				if (s.isVHostRunning(vhostName) == false)
				{
					// make sure the vhost is in the valid list of vhosts
					s.reloadVHostConfig();
					// Because the lookup follows the reload, a host added to the configuration
					// after the last load can still be found and started.
					VHostItem vhostItem = s.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(COMMAND, 60-41)+vhostName);
						responseMsg.setResponseCode(404);
						return;
					}
					// start the vhost if it's valid
					else
					{
						s.startVHost(vhostName);
					}
				}
				responseMsg.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(COMMAND, 92+64)+e.toString());
			responseMsg.setResponseCode(500);
		}
	}
}
