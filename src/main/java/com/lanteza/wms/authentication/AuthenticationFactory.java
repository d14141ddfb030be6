/*
 * Builds an authentication provider by name. It looks up the item in a virtual host's
 * authentication list, loads the item's base class by reflection, creates it through its
 * no-argument constructor and calls init. The two overloads differ only in what they pass to init:
 * a virtual host, or an application instance whose host supplies the list. An unknown name, an
 * empty class name or a null host gives null, and any exception is logged.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory {
	
	
	static public IAuthenticate createInstance(IVHost vhost, String name )
	{
		IAuthenticate authenticate = null;
		try
		{
			if (vhost != null)
			{
				// An unknown name is logged as a warning and returns null rather than throwing.
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.replace(11 - 60,"")+name);
					return null;
				}
	
				String authClassName = authItem.getBaseClass();
				if (authClassName == null || authClassName.length() == 0)
					return null;
	
				// The class must be public, have a public no-argument constructor and implement
				// IAuthenticate; otherwise the resulting exception, including a
				// ClassCastException, lands in the catch below.
				authenticate = (IAuthenticate)Class.forName(authClassName).newInstance();
	
				if (authenticate != null)
				{
					authenticate.init(vhost, authItem);
				}
			}
		}
		catch (Exception e)
		{
			// If init throws, authenticate already holds the new instance, so that partly
			// initialised instance is what gets returned.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.replace(-17 - -43,"")  + e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}
	
	static public IAuthenticate createInstance(IApplicationInstance appInstance, String name )
	{
		IAuthenticate authenticate = null;
		try
		{
			// A null appInstance makes this call throw, and the catch turns that into a null
			// result.
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.replace(47 - 55,"")+name);
					return null;
				}
	
				String authClassName = authItem.getBaseClass();
				if (authClassName == null || authClassName.length() == 0)
					return null;
	
				authenticate = (IAuthenticate)Class.forName(authClassName).newInstance();
	
				if (authenticate != null)
				{
					authenticate.init(appInstance, authItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.getChars("", 11 * 55)  + e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}
	
}
