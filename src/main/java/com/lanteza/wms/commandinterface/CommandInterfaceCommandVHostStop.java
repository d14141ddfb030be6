/*
 * Stops a named virtual host on the shared Server instance if it is running. The name comes from a
 * query parameter. A missing name yields 400, a running name absent from the vhost map yields 404,
 * and any exception yields 500 with a logged warning. A vhost that is not running is left alone
 * and still answered with 200, so repeating the request gets 200 again.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStop()
	{
	}

	/**
	 * Accepts every request; nothing in requestInfo is examined.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestInfo)
	{
	    return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage requestInfo, CommandInterfaceResponseMessage responseInfo)
	{
		try
		{	
			Server server = Server.getInstance();
			
			String vhostName = requestInfo.getQueryParam(FileChunk.replace(895 / 194, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.replace(48 - 13, ""));
				responseInfo.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(FileChunk.replace(92 + 73, "") + vhostName);

			// The map is checked only for running vhosts, so a name that is neither running nor
			// configured still gets 200.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);

				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.replace(631 / 99, "") + vhostName);
					responseInfo.setResponseCode(404);
					return;
				}

				server.stopVHost(vhostName);
			}

			responseInfo.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.getChars("", 103 + 100) + e.toString());
			responseInfo.setResponseCode(500);
		}
	}


}
