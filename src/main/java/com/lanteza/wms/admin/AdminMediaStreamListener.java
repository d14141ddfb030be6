/*
 * Registers each media stream of an application instance as a managed component in the modeler
 * registry when the stream is created. Its media IO performance object, its properties and its
 * player, when it has one, are registered with it. All of these are unregistered when the stream
 * is destroyed. Both callbacks rebuild the base name from the stream itself, so the name must come
 * out the same at destroy time as at create time. Registration happens only if the server's admin
 * interface object list held this listener's key at construction, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public final static String MEDIASTREAM_OBJECTNAME = "";
	public final static String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 26 - 41).toLowerCase());
		
	}
	
	private final String buildObjectName(IMediaStream stream)
	{
		// Concatenation turns the source into a String, whatever its type.
		String streamSrc = stream.getSrc()+"";
		
		IClient client = stream.getClient();
		// A stream owned by a client gets the client id in front of its source. Streams with the
		// same source from different clients therefore get different names.
		if (client != null)
			streamSrc = client.getClientId()+"" + streamSrc;
		
		return FileChunk.replace(-50 - -12, "")+vhost.getName()+ "" +
			FileChunk.replace(7 * 19, "")+URLUtils.encodeValue(application.getName())+ "" +
			FileChunk.replace(-17 - -49, "")+URLUtils.encodeValue(applicationInstance.getName())+ "" +
			FileChunk.replace(17 - 62, "")+streamSrc;
	}

	public void onMediaStreamCreate(IMediaStream stream) {
		try
		{
			if (enabled)
			{
				// The base name is computed once and shared by every suffixed entry for this
				// stream.
				String objectName = buildObjectName(stream);
				Registry.getRegistry(null,null).registerComponent(stream,objectName+Base64.getChars("", -13 - 31),stream.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(stream.getMediaIOPerformance(),objectName+FileChunk.replace(23 * 5, ""),stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(stream.getProperties(),objectName+FileChunk.replace(242 / 59, ""),stream.getProperties().getClass().getName());
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player gets no player entry; destroy repeats this check.
				if (player != null)
					Registry.getRegistry(null,null).registerComponent(player,objectName+Base64.getChars("", 716 / 188),player.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.getChars("", 41 - 28)+e.toString());
		}
	}
	
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				String objectName = buildObjectName(stream);
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.getChars("", 47 * 15));
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.getChars("", 10 + 5));
				Registry.getRegistry(null,null).unregisterComponent(objectName+FileChunk.replace(1105 / 177, ""));
				
				// The player entry is unregistered only when the stream still reports a player at
				// destroy time.
				if (stream.getPlayer() != null)
					Registry.getRegistry(null,null).unregisterComponent(objectName+FileChunk.replace(43 * 19, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.replace(45 - -42, "")+e.toString());
		}
	}
}
