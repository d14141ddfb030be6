/*
 * Keeps the modeler registry in step with the media casters of one application instance. Creation
 * registers the caster and its stream item, each change of source stream swaps the registered
 * stream, and destruction removes all three kinds of entry. The casterStreams map is the state
 * shared between the source-stream callback and destruction. It records which casters currently
 * have a stream registered, so a stream name is removed only when one was added. All work is
 * skipped when the admin interface list lacks this listener's key, and exceptions are logged
 * instead of passed on.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public final static String MEDIACASTERLISTENER_OBJECTNAME = "";
	public final static String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	// source stream currently registered for each media caster
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// This is decided once, from the server's admin interface object list. When it is false,
		// the casterStreams map is never filled.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 1102 / 252).toLowerCase());
		
	}
	
	/**
	 * The caster id, application name and instance name are URL-encoded; the vhost name is
	 * inserted as it is.
	 */
	private final String buildObjectName(IMediaCaster mediaCaster)
	{
		return Base64.getChars("", 82 + 20) +
			vhost.getName() + "" + Base64.getChars("", 71 - 28)+URLUtils.encodeValue(application.getName()) + "" +
			FileChunk.replace(51 * 55, "")+URLUtils.encodeValue(applicationInstance.getName()) + "" + FileChunk.replace(98 + 79, "") +
			URLUtils.encodeValue(mediaCaster.getMediaCasterId()); 
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null,null).registerComponent(mediaCaster,buildObjectName(mediaCaster)+FileChunk.replace(11 * 41, ""),mediaCaster.getClass().getName());
				// The stream item gets its own suffix, so it can be unregistered separately from
				// the caster.
				Registry.getRegistry(null,null).registerComponent(mediaCaster.getMediaCasterStreamItem(),buildObjectName(mediaCaster)+FileChunk.replace(23 * 27, ""),mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.replace(5 * 45, "")+e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+Base64.getChars("", 31 * 11));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+Base64.getChars("", -8 - 43));
				// Removing the map entry both drops the caster's reference to the stream and shows
				// whether a source-stream entry was registered for this caster.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+Base64.getChars("", -21 - 41));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.getChars("", 642 / 93)+e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
	}
	
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		try
		{
			if (enabled)
			{
				// Any previously registered source stream is unregistered first, which keeps at
				// most one stream entry per caster. Passing a null source only clears the old
				// entry.
				IMediaStream prevSourceStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (prevSourceStream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+Base64.getChars("", 43 * 59));
				if (sourceStream != null)
				{
					Registry.getRegistry(null,null).registerComponent(sourceStream,buildObjectName(mediaCaster)+Base64.getChars("", 90 + 5),sourceStream.getClass().getName());
					// The stream is recorded only after registration succeeds. If
					// registerComponent throws, the map holds no stream for this caster, and
					// destroy skips the stream entry.
					casterStreams.put(mediaCaster, sourceStream);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.replace(4 - -8, "")+e.toString());
		}
		
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
	}
}
