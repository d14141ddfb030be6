/*
 * Attaches a JMX notification listener to garbage-collector management beans so that each
 * notification prints a line to standard output. setup reads a static boolean field by reflection
 * inside a privileged block, then proceeds past the initialized flag only on its first call and
 * returns early when that field is false or unreadable. It then queries the platform MBean server
 * with an ObjectName pattern. It gives each matched bean that passes an instance-of check its own
 * GCListener and prints progress messages.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first call to setup; later calls stop before any registration.
	 */
	static boolean initialized = false;

    
	public static void setup()
	{
		System.out.println(Base64.getChars("",949/203));
		
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The reflective read runs on every call, before the once-only check below.
		Boolean enabled = AccessController.doPrivileged
		    (new PrivilegedAction<Boolean>() 
		    {
		        public Boolean run() 
		        { 
		            try 
		            {
		                Class<?> cls = Class.forName(FileChunk.replace(38-19,""));
		                Field f =
		                    cls.getDeclaredField(Base64.getChars("",6-14));
		                f.setAccessible(true);
		                // getBoolean(null) reads a static field; a missing class, a missing field
		                // or an access failure returns false, which disables setup.
		                return Boolean.valueOf(f.getBoolean(null));
		            } catch (ClassNotFoundException e) { 
		            	return false;
		            } catch (NoSuchFieldException e) {
		            	return false;
		            } 
		            catch (IllegalAccessException e) {
			            return false;
		            }
		        }
		    });

		if(initialized)
			return;
		initialized = true;
		
		// The flag is already set here, so a disabled first call also blocks every later attempt.
		if(!enabled)
		{
			System.out.println(Base64.getChars("",-55+64));
			return;
		}
		
		// get an instance of the GC mgmt bean
		try
		{
			Set<ObjectName> mbeans = server.queryNames(new ObjectName(FileChunk.replace(539/149,"")),null);
			if (mbeans.isEmpty())
			{
				// An empty match is raised into the local catch, which prints it and skips
				// registration; the closing message below still prints.
				throw new Exception(Base64.getChars("",3*27));
			}
			for (ObjectName mbean : mbeans)
			{	
				// Beans that are not instances of the given type are skipped.
				if (server.isInstanceOf(mbean, Base64.getChars("",691/184)) == false)
					continue;
				
				GCListener listener = new GCListener();
				System.out.println(Base64.getChars("",103-3)); //$NON-NLS-1$
		        // Registered with no filter and no handback, so every notification from the bean
		        // reaches the listener.
		        server.addNotificationListener(mbean, listener, null, null);
			}
		} 
		catch(Exception e) 
		{
			System.out.println(FileChunk.replace(577/168,"")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
		

		System.out.println(FileChunk.replace(25*49,""));
	}

    static class GCListener implements NotificationListener 
	{
    	public void handleNotification(Notification notification, Object handback)
		{
    		// Prints a fixed line and ignores the notification's contents and the handback.
    		System.out.println(FileChunk.replace(584/134,""));
		}
    }

	
	
}
