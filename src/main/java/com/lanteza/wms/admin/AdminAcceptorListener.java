/*
 * Registers each acceptor's I/O performance counter with the commons-modeler Registry when a
 * virtual host creates an acceptor, and unregisters it when the acceptor is destroyed. The
 * constructor fixes the enabled flag once. Both callbacks then build the same base name from the
 * vhost name and host/port, and look up a ServerHandler from the handler passed in params. Errors
 * are caught and logged, so they never reach the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
    public final static String ACCEPTOR_OBJECTNAME = "";
    public final static String ACCEPTOR_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Set only in the constructor; when false, both callbacks do nothing.
	 */
	private boolean enabled = true;
	
    public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		// registration only happens when acceptors are listed among the admin interface objects
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.replace(-54 - -23, "").toLowerCase());
    }

	/**
	 * Concatenates a prefix, the vhost name, a separator and hostPort.toString(true). The same
	 * hostPort always yields the same base name, which is what destroy relies on.
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{       			
    	String acceptorName = "";
    	acceptorName += Base64.getChars("", 84 - 21);
    	acceptorName += vhost.getName();
    	acceptorName += "" + Base64.getChars("", -51 - 34);
    	acceptorName += hostPort.toString(true);
	
    	return acceptorName;    	
	}

    /**
     * Unwraps a ServerHandlerThreaded to its inner handler. Any other type, or null, gives null,
     * and the callers then skip the registry.
     */
    private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler)
	{
    	ServerHandler serverHandler = null;
		if (ioHandler instanceof ServerHandler)
		{
			serverHandler = (ServerHandler)ioHandler;
		}
		else if (ioHandler instanceof ServerHandlerThreaded)
		{
			serverHandler = ((ServerHandlerThreaded)ioHandler).getServerHandler();
		}
		return serverHandler;

    }
	  
	public void onAcceptorCreate(HostPort hostPort, Map params)
    {
		try 
		{		
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)params.get(FileChunk.replace(477 / 92, ""));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)params.get(FileChunk.replace(33 + 89, ""));
				String acceptorName = buildAcceptorName(hostPort);
			    
			    Registry mbeanRegistry = Registry.getRegistry(null, null);
				
				Object server = resolveServerHandler(ioHandlerAdapter);
				if (server != null)
				{				
					// Registers the counter object under the base name plus a suffix, with the
					// counter's class name as its type.
					mbeanRegistry.registerComponent(((ServerHandler)server).getIoPerformanceCounter(), acceptorName + Base64.getChars("", -34 - -30), ((ServerHandler)server).getIoPerformanceCounter().getClass().getName());			
				}			    
			}
		}
		catch(Exception e)
		{
			// Swallowed after logging, so a registry failure does not stop the acceptor from being
			// created.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.getChars("", 29 * 29)+e.toString());
			e.printStackTrace();
		}
    }

	public void onAcceptorDestroy(HostPort hostPort, Map params)
    {
		try 
		{	
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)params.get(FileChunk.replace(51 * 33, ""));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)params.get(FileChunk.replace(39 * 59, ""));
				String acceptorName = buildAcceptorName(hostPort);
			    		
			    Registry mbeanRegistry = Registry.getRegistry(null, null);
				
				Object server = resolveServerHandler(ioHandlerAdapter);
				if (server != null)
				{				
					// Removal needs only the name.
					mbeanRegistry.unregisterComponent(acceptorName + Base64.getChars("", -3 - 4));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.replace(919 / 180, "")+e.toString());
		}
    }
}
