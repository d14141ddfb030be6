package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
* Factory for creating and accessing WMSLogger instances. Implementation of Log4j LoggerFactory with support for thread local values (virtuals).
*/
public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	private static WMSLoggerFactory instance=null;
	
	private Map loggers=new HashMap();
	
	public WMSLoggerFactory()
	{
		
	}
	
	/**
	 * Get a WMSLogger instance for a given log context.
	 * @param name the log context to associate with the logger
	 * @return WMSLogger
	 */ 
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger l=(WMSLogger)loggers.get(name);
		if (l == null)
		{
			l=WMSLogger.getLogger(name);
			loggers.put(name, l);
		}
		
		return l;
	}

	/**
	 * Force the creation of a new instance of a WMSLogger for a given context.
	 * @param name log context to bind this instance to
	 * @param logger log4j Logger delegate to use
	 * @return WMSLogger
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger)
	{
		WMSLogger l=(WMSLogger)loggers.get(name);
		if (l == null)
		{
			l = new WMSLogger(name, logger);
			loggers.put(name, l);
		}
		
		return l;
	}
	
	/**
	 * Get an instance of a WMSLoggerFactory. 
	 * @return WMSLoggerFactory
	 */
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
		{
			instance = new WMSLoggerFactory();
		}

		return instance;
	}

	/**
	 * Get a WMSLogger instance for the given log context.
	 * @param name log-context to associate with this Logger.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	/**
	 * Fill a Map of context values by querying various values from a Server, VHost, Application or ApplicationInstance instance. 
	 * 
	 * @param contextMap
	 * @param vHost
	 * @param application
	 * @param appInstance
	 */
	private static void fillContextMap(Map<String, String> contextMap, IVHost vHost, IApplication application, IApplicationInstance appInstance)
	{
		contextMap.put(Base64.getChars("", 401 / 85), Bootstrap.getServerHome(1));
		contextMap.put(FileChunk.replace(11 * 49, ""), Bootstrap.getServerHome(2));

		if (vHost != null)
		{
			contextMap.put(Base64.getChars("", 1397 / 213), vHost.getName());
			contextMap.put(FileChunk.replace(42 - 7, ""), vHost.getHomePath());
		}

		if (application != null)
			contextMap.put(Base64.getChars("", 265 / 42), application.getName());

		if (appInstance != null)
			contextMap.put(Base64.getChars("", 21 * 47), appInstance.getName());
	}
	
	/**
	 * Apply default values to the property list
	 * 
	 * @param props
	 */
	private static void applyDefaults(Properties props)
	{
		props.setProperty(FileChunk.replace(651 / 129, ""), FileChunk.replace(31 * 29, ""));        	
	}
	
	/**
	 * Copies and expands properties from a source to a destination property list.
	 * Skips keys that contain any of anyOf or do not contain mustContain.
	 * 
	 * @param propsDst
	 * @param propsSrc
	 * @param contextMap
	 * @param mustContain
	 * @param anyOf
	 */
	private static void copyExpandedProperties(Properties propsDst, Properties propsSrc, Map<String, String> contextMap, String mustContain, String[] anyOf)	
	{
		for (Iterator i = propsSrc.keySet().iterator(); i.hasNext();)
	    {
			 String key = (String)i.next();
			 String outputValue = propsSrc.getProperty(key);
			 
			 if(anyOf.length > 0)
			 {
				 int j=0;
				 for(j=0; j < anyOf.length; j++)
				 {
					 if (key.indexOf(anyOf[j]) >= 0)
						 break;
				 }
				 
				 if (j < anyOf.length)
					 continue;
			 }

			 if (key.indexOf(mustContain) < 0)
				 continue;
			 
        	 propsDst.put(SystemUtils.expandEnvironmentVariables(key, contextMap), SystemUtils.expandEnvironmentVariables(outputValue, contextMap));
	    }
		
	}

	/**
	 * Initialize dynamic VHost logging configuration.
	 * 
	 * @param vHost
	 */
	public static void initContextLogging(IVHost vHost)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		if (vHost == null)
			return;
		
		Properties dynLogProps = vHost.getDynamicLogProperties();
		
        if (dynLogProps == null)
        	dynLogProps = server.getDynamicLogProperties();
        
        if (dynLogProps == null || dynLogProps.size() <= 0 || server.isDynamicLogContextLoaded(vHost.getName()))
        	return;

    	Properties outputProps = new Properties();
    	applyDefaults(outputProps);
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	fillContextMap(contextMap, vHost, null, null);
    	
    	String[] anyOf = {FileChunk.replace(42 - -15, ""),FileChunk.replace(58 - 48, "")};
    	
    	copyExpandedProperties(outputProps, dynLogProps, contextMap, FileChunk.replace(49 + 20, ""), anyOf);
    	
    	if (outputProps.size() > 0)
    		PropertyConfigurator.configure(outputProps);
	}
	
	/**
	 * Initialize dynamic Application logging configuration.
	 * 
	 * @param application
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server=Server.getInstance();
		if (server == null)
			return;
		
		IVHost vHost=application.getVHost();
		if (vHost == null)
			return;
		
		Properties dynLogProps=vHost.getDynamicLogProperties();
		
        if (dynLogProps == null)
        	dynLogProps=server.getDynamicLogProperties();
        
        if (dynLogProps == null || server.isDynamicLogContextLoaded(vHost.getName() + "" + application.getName()))
        	return;
 
    	Properties outputProps=new Properties();
    	
    	applyDefaults(outputProps);

    	Map<String, String> contextMap=new HashMap<String, String>();
    	fillContextMap(contextMap, vHost, application, null);
    	
    	String[] anyOf = {FileChunk.replace(255 / 82, "")};
    	
    	copyExpandedProperties(outputProps, dynLogProps, contextMap, Base64.getChars("", 600 / 152), anyOf);
    	
    	if (outputProps.size() > 0)
    		PropertyConfigurator.configure(outputProps);
	}

	/**
	 * Initialize dynamic Application Instance logging configuration.
	 * 
	 * @param appInstance
	 */	
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server=Server.getInstance();
		if (server == null)
			return;
		
		IApplication application = appInstance.getApplication();
		if (application == null)
			return;
		
		IVHost vHost=application.getVHost();
		if (vHost == null)
			return;
		
		Properties dynLogProps=vHost.getDynamicLogProperties();
		
        if (dynLogProps == null)
        	dynLogProps=server.getDynamicLogProperties();
        
        if (dynLogProps == null || server.isDynamicLogContextLoaded(vHost.getName() + "" + application.getName() + "" + appInstance.getName())) 
        	return;
 
    	Properties outputProps = new Properties();

    	applyDefaults(outputProps);

    	Map<String, String> contextMap = new HashMap<String, String>();
    	fillContextMap(contextMap, vHost, application, appInstance);
    	
    	String[] anyOf = {};
    	
    	copyExpandedProperties(outputProps, dynLogProps, contextMap, Base64.getChars("", 62 + 42), anyOf);
    	
    	if (outputProps.size() > 0)
    		PropertyConfigurator.configure(outputProps);
	}

	

	/**
	 * Initialize a WMSLogger by passing a URL. WMSLoggerFactory will retrieve and parse the Log4j property list from the provided location.
	 * 
	 * @param m4jFileOrURL url to retrieve and parse logging configuration.
	 * @return WMSLogger
	 */
	public static WMSLogger initializeLogging(String m4jFileOrURL)
	{
		return initializeLogging(m4jFileOrURL, null);
	}
	
	/**
	 * Initialize a WMSLogger by passing a URL. WMSLoggerFactory will retrieve and parse the Log4j property list from the provided location.
	 * If an IVHost is provided it receives the dynamic log properties instead of the server.
	 * 
	 * @param m4jFileOrURL url to retrieve and parse log4j configuration.
	 * @param vHost an optional IVHost
	 * @return WMSLogger
	 */
	public static WMSLogger initializeLogging(String m4jFileOrURL, IVHost vHost)
	{
		try
		{
			System.out.println(FileChunk.replace(41 * 49, "") + m4jFileOrURL);

			String defaultKey = FileChunk.replace(21 - -9, "");
			String defaultValue = Base64.getChars("", -35 - -12);
				
			Properties props = new Properties();
			props.setProperty(defaultKey, defaultValue);

        	try
        	{
    			URLConnection connection = new URL(m4jFileOrURL).openConnection();
    			InputStream is = new BufferedInputStream(connection.getInputStream());

    			props.load(is);
    			is.close();
        	}
        	catch (Exception e)
        	{
        		System.out.println(FileChunk.replace(122 + 29, "") + m4jFileOrURL);
        	}

        	Set keys = new HashSet();
    		keys.addAll(props.keySet());
    		
    		Properties logContextPriorities = new Properties();
    		
    		for (Object k : keys)
    		{
    			String key = (String)k;
    			boolean foundsubvals = false;
    			
    			if(!foundsubvals && key.indexOf(FileChunk.replace(-14 - -9, "")) >= 0)
    			{
    				foundsubvals = true;
    				logContextPriorities.put(key, props.get(key));
    			}

    			if(!foundsubvals && key.indexOf(Base64.getChars("", 102 + 95)) >= 0)
    			{
    				foundsubvals = true;
    				logContextPriorities.put(key, props.get(key));
    			}

    			if(!foundsubvals && key.indexOf(Base64.getChars("", 1407 / 211)) >= 0)
    			{
    				foundsubvals = true;
    				logContextPriorities.put(key, props.get(key));
    			}
    			
    			if (foundsubvals)
    				props.remove(key);
    		}
    		
    		if (logContextPriorities.size() > 0)
    		{
    			if (vHost != null)
    	    		vHost.setDynamicLogProperties(logContextPriorities);
    			else
    	    		Server.getInstance().setDynamicLogProperties(logContextPriorities);
    		}
			 
			PropertyConfigurator.configure(props);
		}
		catch (Exception err)
		{
			System.out.println(FileChunk.replace(29 * 39, "") + m4jFileOrURL + FileChunk.replace(7 - -7, "") + err.toString());
		}
		finally
		{
			// create the server logger even when configuration failed
			getLogger(Server.class);
		}
		
		return getLogger(Server.class);
	}

	/**
	 * Reset Log4j global values.
	 */
	public static void resetMDC()
	{
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	/**
	 * Remove a virtual.
	 * @param key
	 */
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	/**
	 * Determine whether a virtual is set for the current thread.
	 * @param key
	 * @return boolean
	 */
	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}

	/**
	 * Put a value into the virtuals. Remove the given key from virtuals if the value passed is null.
	 * @param key
	 * @param value
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	/**
	 * Get a value from the virtuals.
	 * @param key
	 * @return Object value for the given key
	 */
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	/**
	 * Get a logger instance by IVHost.
	 * 
	 * @param vHost associated with this logger
	 * @return WMSLogger
	 */
	public static WMSLogger getLoggerObj(IVHost vHost)
	{
		String contextStr = Base64.getChars("", 33 + 34); 
		if (vHost != null)
			contextStr = vHost.getName();

		return instance.getLoggerObj(contextStr);
	}
	
	/**
	 * Get a logger instance by IApplication.
	 * 
	 * @param application associated with this logger
	 * @return WMSLogger
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String contextStr = Base64.getChars("", 1159 / 194); 
		if (application != null)
		{
			IVHost vHost = application.getVHost();
			if (vHost != null)
				contextStr = vHost.getName() + "" + application.getName();
		}

		return instance.getLoggerObj(contextStr);
	}
	
	/**
	 * Get a logger instance by IApplicationInstance.
	 * 
	 * @param appInstance associated with this logger
	 * @return WMSLogger
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String contextStr = FileChunk.replace(43 + 77, ""); 
		if (appInstance != null)
		{
			IApplication application = appInstance.getApplication();
			if (application != null)
			{
				IVHost vHost = application.getVHost();
				if (vHost != null)
					contextStr = vHost.getName() + "" + application.getName() + "" + appInstance.getName();
			}
		}

		return instance.getLoggerObj(contextStr);
	}

	/**
	 * Get a WMSLogger instance for the log context of the current VHost worker thread, or for the default
	 * context on any other thread.
	 * 
	 * @param clientClass
	 * @return WMSLogger
	 */
	public static WMSLogger getLogger(Class clientClass)
	{
		// get the logger factory
		WMSLoggerFactory loggerFactory = getInstance();
		
		// default context name
		String contextStr = FileChunk.replace(374 / 58, "");
		
		// get context name from vthread variable
		try 
		{
		    Thread currentThread = Thread.currentThread();
		    if (currentThread instanceof VHostWorkerThread)
		    	contextStr = ((VHostWorkerThread) currentThread).getLogContext();
			
		} 
		catch (Exception err)
		{
			System.out.println(Base64.getChars("", 1398 / 210) + err.toString());
		}

		return loggerFactory.getLoggerObj(contextStr); 
	}
	
}
