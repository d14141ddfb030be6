package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

/**
 * Contract for an application on a virtual host, which holds named application instances,
 * listeners, counters and config access.
 */
public interface IApplication
{
	public void shutdown(boolean force);
	public void shutdownAppInstance(String name);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String instanceName);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Overload taking a type code, separate from the aggregate counter above.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type);
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * Typed counterpart of the aggregate performance counter above.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public void getProtocolUsage(boolean[] protocolList);
	public void removeAppInstance(IApplicationInstance appInstance);
	public String readAppConfig(String contextStr);
	public boolean writeAppConfig(String contextStr, String configXML);
}
