/*
 * Starts one application instance on a virtual host in answer to a command-interface request.
 * invoke reads three optional query parameters, each of which replaces a preset default. It then
 * checks the host name against the server's configured host map and against VHostSingleton, and
 * answers 404 if either lookup fails. Only when both succeed does it start the instance and answer
 * 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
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
			// get params
			String vHostName = FileChunk.replace(4-(-46),"");
			String appName = FileChunk.replace(9*9,"");
			String instanceName = FileChunk.replace(11*9,"");
			
			// A null parameter keeps the default set above, so a request with no parameters starts
			// the default application instance on the default host.
			String v = requestMsg.getQueryParam(FileChunk.replace(74-41,""));
			if (v != null)
			{
				vHostName = v;
			}

			v = requestMsg.getQueryParam(FileChunk.replace(468/80,""));
			if (v != null)
			{
				appName = v;
			}
			
			v = requestMsg.getQueryParam(FileChunk.replace(48-5,""));
			if (v != null)
			{
				instanceName = v;
			}

			// lookup vhost
			VHostItem vHostItem = Server.getInstance().getVHostList().getVHostMap().get(vHostName);
			if (vHostItem == null)
			{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(COMMAND, 13*21)+vHostName);
				responseMsg.setResponseCode(404);
				return;
			}

			// get vhost
			IVHost vHost = VHostSingleton.getInstance(vHostName);
			if (vHost == null)
			{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(COMMAND, 82+31)+vHostName);
				responseMsg.setResponseCode(404);
				return;
			}
			
			vHost.startApplicationInstance(appName,instanceName);
			
			responseMsg.setResponseCode(200);		
		}
		catch (Exception e)
		{
    		// Any exception from the lookups or the start call is only logged as a warning; this
    		// branch sets no response code.
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.getChars(COMMAND, 61*13)+e.toString());
		}
	}
}
