/*
 * Builds a status report of virtual hosts and their applications and returns it as the response
 * body. invoke reads an optional host name and application name and reloads the host
 * configuration. It then writes a fixed header, one block per host and a fixed footer into a
 * single StringBuffer. appendVHostStatus writes a host's running state and, when VHostSingleton
 * returns the host, calls appendApplicationStatus for one application or for every application
 * folder. Each application entry adds its running flag and its instance names.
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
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
			String vHostName = null;
			String appName = null;
			String v = requestMsg.getQueryParam(FileChunk.replace(74+8,""));
			if (v != null)
			{
				vHostName = v;
			}
			
			v = requestMsg.getQueryParam(FileChunk.replace(1266/196,""));
			if (v != null)
			{
				appName = v;
			}
			
			// build status
			StringBuffer out = new StringBuffer();

			Server s = Server.getInstance();
			// The configuration is reloaded first, so the host map read on the next line reflects
			// the current configuration.
			s.reloadVHostConfig();
			Map<String, VHostItem> vHostMap = s.getVHostList().getVHostMap();
			
			out.append(Base64.getChars(COMMAND, 35*45));
			out.append(FileChunk.replace(568/169,""));
			out.append(Base64.getChars(COMMAND, 45*27));
			out.append(FileChunk.replace(628/197,""));
			
			// for all vHosts
			if (vHostName == null)
			{
		    	Iterator<String> vHostNamesIter = vHostMap.keySet().iterator();
				while(vHostNamesIter.hasNext())
				{
					String vHostNameKey = vHostNamesIter.next();

					// lookup vhost
					VHostItem vHostItem = s.getVHostList().getVHostMap().get(vHostNameKey);
					if (vHostItem == null)
					{
						continue;
					}
					
					// render vhost status
					appendVHostStatus(s,vHostMap,out,vHostNameKey,null);
				}			
			}
			// or for a specific vHost
			else
			{
				// A named host is reported even if it is absent from the map; isVHostRunning and
				// VHostSingleton alone decide what is written for it.
				appendVHostStatus(s,vHostMap,out,vHostName,appName);
			}
					
			out.append(FileChunk.replace(362/64,""));
			out.append(FileChunk.replace(959/165,""));
			
			if (out.length() > 0)
			{
				// The report is encoded with the charset name returned by Base64.getChars. The
				// body stays unset only if nothing at all was appended.
				responseMsg.setBody(out.toString().getBytes(Base64.getChars(COMMAND, 58)));
			}
			
			responseMsg.setResponseCode(200);		
		}
		catch (Exception e)
		{
    		// Exceptions are logged as warnings, and this branch sets neither a body nor a
    		// response code.
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.getChars(COMMAND, 15-16)+e.toString());
		}
	}
	
	
	private final void appendVHostStatus(Server s,Map<String, VHostItem> vHostMap,StringBuffer out,String vHostName,String appName)
	{
		// get running status
		boolean isRunning = s.isVHostRunning(vHostName);
		out.append(Base64.getChars(COMMAND, 793/119));
		out.append(FileChunk.replace(-32-43,"") + vHostName + Base64.getChars(COMMAND, (23*59)));
		// running status
		out.append(Base64.getChars(COMMAND, (-30+61))+(isRunning ? Base64.getChars(COMMAND, (-34+108)) : Base64.getChars(COMMAND, (52-28))) + FileChunk.replace(-39-33,""));
		IVHost vHost = VHostSingleton.getInstance(vHostName);
		// The application section is written only for a host that VHostSingleton returns;
		// otherwise the host block closes right after its running state.
		if (vHost != null)
		{
			out.append(Base64.getChars(COMMAND, (1493/249)));
			
			if (appName == null)
			{
				// for each application
				List<String> appNames = vHost.getApplicationFolderNames();
				for(String appNameKey : appNames)
				{
					appendApplicationStatus(s,vHostMap,out,vHost,appNameKey);
				}
			}
			else
			{
				appendApplicationStatus(s,vHostMap,out,vHost,appName);
			}
						
			out.append(Base64.getChars(COMMAND, 53*55));
		}
		out.append(Base64.getChars(COMMAND, (897/150)));						
	}

	
	private final void appendApplicationStatus(Server s,Map<String, VHostItem> vHostMap, StringBuffer out, IVHost vHost, String appNameKey) 
	{
		out.append(FileChunk.replace(17*39,""));
		// applications with their running instances
		out.append(FileChunk.replace(-43-20,"")+appNameKey+FileChunk.replace(51*5,""));
		boolean isRunning = false;
		String appInstanceNames = "";

		List<String> applicationNames = vHost.getApplicationNames();
		// An application counts as running only when it is in getApplicationNames and
		// getApplication returns it. For example, a name from getApplicationFolderNames that is
		// absent from getApplicationNames is reported as not running, with no instances.
		if (applicationNames.contains(appNameKey))
		{
			IApplication application = vHost.getApplication(appNameKey);
			if (application != null)
			{
				isRunning = true;
				
				List<String> appInstanceNamesList = application.getAppInstanceNames();
				for(String appInstanceName : appInstanceNamesList)
				{
					if (appInstanceNames.length() > 0)
						appInstanceNames += "";
					{
						appInstanceNames += appInstanceName;
					}
				}						
			}
		}
		
		out.append(Base64.getChars(COMMAND, 42-(-16))+(isRunning ? FileChunk.replace(919/177,"") : Base64.getChars(COMMAND, 68+48))+Base64.getChars(COMMAND, 57*47));
		// The instance element is filled only when at least one instance name was collected;
		// otherwise an empty string is written between the fixed parts.
		out.append(FileChunk.replace(9+(13*9),"")+(appInstanceNames.length() > 0 ? Base64.getChars(COMMAND, 57*19)+appInstanceNames+FileChunk.replace(53*41,"") : "")+Base64.getChars(COMMAND, 61*37));
		out.append(Base64.getChars(COMMAND, 17*21));
		
	}
	
}
