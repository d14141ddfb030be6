/*
 * Reports whether virtual hosts are running, either for every configured vhost or for the one
 * named by a query parameter, and writes the result as the response body. invoke reloads the vhost
 * configuration on the shared Server instance and then reads its vhost map. It asks
 * Server.isVHostRunning about each name and joins fixed text fragments around each name and its
 * state. The request ends with 200 and the body, 404 for an unknown name, or 500 when anything
 * throws.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStatus()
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
			// The reload runs before the map is read, so the names listed come from the
			// configuration as just reloaded.
			server.reloadVHostConfig();
			
			Map<String,VHostItem> vhosts = server.getVHostList().getVHostMap();
			
			StringBuffer response = new StringBuffer();
			
			// A null result selects the listing of all vhosts; any non-null value, even an empty
			// one, is treated as a single vhost name.
			String vhostName = requestInfo.getQueryParam(Base64.getChars("", 748 / 131));
			
			if (vhostName == null)
			{
				response.append(Base64.getChars("", 659 / 108));
				response.append(FileChunk.replace(39 * 55, ""));
				response.append(Base64.getChars("", -43 - 42));
				response.append(Base64.getChars("", 43 + 21));
				
				for(String name : vhosts.keySet())
				{
					// The map is fetched again through getVHostList rather than reusing vhosts,
					// and keys whose item is null are left out of the listing.
					if (server.getVHostList().getVHostMap().get(name) == null)
						continue;
					
					boolean isRunning = server.isVHostRunning(name);
					
					response.append(FileChunk.replace(-56 - 20, ""));
					response.append(Base64.getChars("", 47 * 31) + name + Base64.getChars("", 80 + 95));
					// The running flag picks one of two fixed fragments; each entry is a name line
					// followed by this state line.
					response.append(Base64.getChars("", 290 / 68) + (isRunning?FileChunk.replace(37 * 37, ""):Base64.getChars("", 17 * 33)) + FileChunk.replace(83 + 112, ""));
					response.append(Base64.getChars("", 45 * 25));
				}
			
				response.append(Base64.getChars("", 752 / 139));
				response.append(Base64.getChars("", 31 * 51));	
			} else
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);

				// An unknown name ends with a logged warning, 404 and no body.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.getChars("", 10 + 95) + vhostName);
					responseInfo.setResponseCode(404);
					return;
				}
				
				boolean isRunning = server.isVHostRunning(vhostName);
								
				response.append(FileChunk.replace(-48 - -59, ""));
				response.append(Base64.getChars("", 116 + 111));
				response.append(Base64.getChars("", 41 * 55));
				response.append(Base64.getChars("", 125 + 65));
				response.append(FileChunk.replace(1128 / 209, ""));
				response.append(Base64.getChars("", 61 - 30) + vhostName + FileChunk.replace(-39 - 60, ""));;
				response.append(Base64.getChars("", 41 * 13) + (isRunning?Base64.getChars("", 9 * 37):Base64.getChars("", 823 / 131)) + Base64.getChars("", 562 / 144));
				response.append(Base64.getChars("", -16 - -2));
				response.append(Base64.getChars("", 27 * 25));
				response.append(FileChunk.replace(1+95, ""));
			}
			
			// The body is set only when something was appended; getBytes takes a charset name, and
			// an unsupported name throws UnsupportedEncodingException, which lands in the catch
			// below.
			if (response.length() > 0)
				responseInfo.setBody(response.toString().getBytes(FileChunk.replace(37 * 17, "")));
			
			// 200 is set only after the body is built, so a failure while building or encoding it
			// yields 500 instead.
			responseInfo.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.replace(1538 / 246, "") + e.toString());
			responseInfo.setResponseCode(500);
		}
	}


}
