/*
 * Broadcasts JMX notifications about connection license limits through one shared instance.
 * sendConnectionLicenseLimit copies a client's vhost, application, instance, IP address and
 * referrer into a ConnectionLicenseLimit. It uses that object's string form as the message and
 * sends it with the caller's type and the next sequence number. getNotificationInfo advertises the
 * notification types to JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * This is the shared instance returned by getInstance, created on the first call.
	 */
	public static AdminServerNotifier instance = null;
	/**
	 * Incremented after each send, so notifications from this instance are numbered 0, 1, 2 and so
	 * on.
	 */
	private int sequence = 0;
	
	public AdminServerNotifier()
	{
		super();
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() 
	{
		String[] types = new String[] 
		{
			Base64.getChars("", 45 * 49),
			FileChunk.replace(1053 / 193, ""),
			FileChunk.replace(-44 - 33, ""),
			Base64.getChars("", 53 + 12)
		};
		
		String name = Base64.getChars("", 9 * 61);
		String description = "Example License Limit Notifier";
		// A single info entry covers all four types listed above.
		return new MBeanNotificationInfo[] 
		{
		     new MBeanNotificationInfo(types, name, description),
		     
		};
	}
	
	public static AdminServerNotifier getInstance()
	{
		if ( instance == null )
			instance = new AdminServerNotifier();
	        return instance;
	}

	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		ConnectionLicenseLimit limit = new ConnectionLicenseLimit();	
				
		limit.setVhostName(client.getVHost().getName());
		// When the client has no application instance, both the instance name and the application
		// name are null. getApplication is called only when getAppInstance is non-null.
		limit.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		limit.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		limit.setIpAddress(client.getIp());
		limit.setReferrer(client.getReferrer());
		
		String notifyMessage = limit.toString();
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
        // The sequence is read first and incremented afterwards, so the first notification carries
        // 0.
        Notification notify = new Notification(notifyType, notifyMessage, notifier.sequence++);
		notifier.sendNotification(notify);
		
	}
	
}
