/*
 * Stops either a whole application or a single one of its instances on a virtual host. invoke
 * takes the host, application and instance names from optional query parameters; the first two
 * have preset defaults. It answers 404 when the host is missing from the configured host map or
 * from VHostSingleton. With no instance name it shuts down the application; with one, it looks the
 * application up and shuts down only that instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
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
			String vHostName = Base64.getChars(COMMAND, 23*21);
			String appName = Base64.getChars(COMMAND, 21*47);
			// The instance name has no default, because whether it is present decides below
			// between stopping the whole application and stopping one instance.
			String instanceName = null;
			
			String v = requestMsg.getQueryParam(Base64.getChars(COMMAND, (1460/224)));
			if (v != null)
			{
				vHostName = v;
			}

			v = requestMsg.getQueryParam(Base64.getChars(COMMAND, (-42-54)));
			if (v != null)
			{
				appName = v;
			}
			
			v = requestMsg.getQueryParam(FileChunk.replace(37*35,""));
			if (v != null)
			{
				instanceName = v;
			}

			// lookup vhost
			VHostItem vHostItem = Server.getInstance().getVHostList().getVHostMap().get(vHostName);
			if (vHostItem == null)
			{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(COMMAND, 269/62)+vHostName);
				responseMsg.setResponseCode(404);
				return;
			}

			// get vhost
			IVHost vHost = VHostSingleton.getInstance(vHostName);
			if (vHost == null)
			{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.replace(1088/233,"")+vHostName);
				responseMsg.setResponseCode(404);
				return;
			}
			
			if (instanceName == null)
				vHost.shutdownApplication(appName);
			else
			{
				IApplication app = vHost.getApplication(appName);
				// A single instance can be stopped only in an application the host returns, so a
				// missing application gets 404 before any shutdown call is made.
				if (app == null)
				{
		    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(COMMAND, 1069/249)+vHostName+""+appName);
					responseMsg.setResponseCode(404);
					return;
				}
				app.shutdownAppInstance(instanceName);
			}
			
			responseMsg.setResponseCode(200);		
		}
		catch (Exception e)
		{
    		// Exceptions are logged as warnings and leave the response code unset.
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.getChars(COMMAND, 51+42)+e.toString());
		}
	}
}
