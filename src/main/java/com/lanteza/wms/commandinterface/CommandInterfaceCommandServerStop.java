/*
 * Stops the whole server in answer to a command. invoke logs the request, sets response code 200
 * and hands the actual stop to a ServerStopper thread, so it returns before the server goes down.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * Closes the requesting session if one was given, waits 500 ms and then stops the server;
	 * failures in any of these steps are only logged.
	 */
	class ServerStopper extends Thread {
		IoSession session = null;
		@Override
		public void run()
		{
			try
			{
				if (session != null)
				{
					session.close();
				}
				Thread.currentThread().sleep(500L);
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.getChars(COMMAND, 11*47)+e.toString());
			}
		}
	};
	
	public boolean canHandle(CommandInterfaceRequestMessage requestMsg) 
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage requestMsg, CommandInterfaceResponseMessage responseMsg) 
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.getChars(COMMAND, 90-40));
		responseMsg.setResponseCode(200);
		
		// asynch server stop
		ServerStopper stopper = new ServerStopper();
		// The session must be assigned before start so the thread sees it; a null session only
		// skips the close.
		stopper.session = requestMsg.getIoSession();
		stopper.start();
	}
}
