package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

/**
 * Server-wide services: properties, lifecycle listeners, the command interface, connection and I/O
 * counters, handler and transport pools, dynamic logging and UDP ports.
 */
public interface IServer
{
	public WMSProperties getProperties();
	public void addServerListener(IServerNotify listener);
	public List<String> getAdminInterfaceObjectList();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort hostPort);
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public ConnectionCounter getConnectionCounter();
	/**
	 * The int overloads return one counter per type, next to the combined counter above.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String context);
	public UDPPortManager getUDPPortManager();
}
