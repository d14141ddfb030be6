/*
 * Thread whose run logs one info message and then stops the server; the IServer passed in must be
 * a Server, because run casts it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.getChars("", 83 + 86));
        ((Server)server).stopServer();
	}
}
