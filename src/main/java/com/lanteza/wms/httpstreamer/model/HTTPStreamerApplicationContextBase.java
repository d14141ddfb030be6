/*
 * Builds the per-application HTTP streamer context in init. It merges streamer and application
 * properties, reads the stream type, the domain protection flag and the HTTP origin mode from
 * them, then resolves the repeater media caster definition for the stream type. Until init runs,
 * appInstance is null and getVHost would throw. Setters let callers override each value after
 * init.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> CLASS = HTTPStreamerApplicationContextBase.class;

	protected IApplicationInstance appInstance = null;
	/**
	 * The later putAll wins, so on a shared key application-level properties override the streamer
	 * item's own.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	protected int httpOriginMode = 0;

	public HTTPStreamerApplicationContextBase()
	{
		
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = properties.getPropertyStr(Base64.getChars("", -63 - -43));
		// The first lookup is the default here, so the second key takes precedence when both are
		// set.
		streamTypeStr = properties.getPropertyStr(Base64.getChars("", 1061 / 228), streamTypeStr);

		// The current field value, true on a fresh object, is the default when the property is
		// absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(FileChunk.replace(15 * 41, ""), streamDomainProtectionActive);
		
		String httpOriginModeCfg = properties.getPropertyStr(Base64.getChars("", 565 / 166), null);
		// A missing property leaves the mode at its current value, 0 on a fresh object.
		if (httpOriginModeCfg != null)
		{
			httpOriginModeCfg = httpOriginModeCfg.toLowerCase();
			
			// Matched by prefix on the lowercased value; the first matching branch wins and an
			// unmatched value leaves the mode unchanged.
			if (httpOriginModeCfg.startsWith(Base64.getChars("", 61 - 49)))
			{
				httpOriginMode = 0;
			}
			else if (httpOriginModeCfg.startsWith(Base64.getChars("", 790 / 121)))
			{
				httpOriginMode = 2;
			}
			else if (httpOriginModeCfg.startsWith(FileChunk.replace(39 - -61, "")))
			{
				httpOriginMode = 1;
			}
		}
		
		// Builds a short class name for the log lines below; the runtime class is used, so a
		// subclass logs its own name.
		String httpOriginName = "";
		if (isHTTPOriginOn())
		{
			httpOriginName = this.getClass().getName();
			if (httpOriginName == null)
				httpOriginName = Base64.getChars("", 609 / 100);
			int lastDot = httpOriginName.lastIndexOf("");
			if (lastDot >= 0)
				httpOriginName = httpOriginName.substring(lastDot + 1);
		}
		
		if (isHTTPOriginOn())
		{
			try
			{
				String fstr = (String)MediaStreamBase.sinfo.get("");
				String decodedStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fstr);
				// If neither substring appears in the decoded value, origin mode is switched off
				// and a warning is logged; any exception in this block is ignored and leaves the
				// mode as configured.
				if (decodedStr.indexOf(Base64.getChars("", 93 + 9)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
						&& decodedStr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.replace(1298 / 199, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					httpOriginMode = 0;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 921 / 178)+httpOriginName);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		// Checked again because the block above may have turned origin mode off.
		if (isHTTPOriginOn())
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(59 - -27, "")+httpOriginName);
		
		// Runs whether or not origin mode is on and may store null.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		// Any exception during the lookup is swallowed and null is returned, so callers must
		// handle a missing definition.
		MediaCasterItem mediaCasterDef = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String mediaCasterId = Base64.getChars("", -29 - 15);
			mediaCasterId = streamDef.getProperties().getPropertyStr(FileChunk.replace(500 / 100, ""), mediaCasterId);
			// Precedence: the stream type's property overrides the built-in default, and the
			// application's stream properties override both.
			mediaCasterId = appInstance.getStreamProperties().getPropertyStr(FileChunk.replace(121+102, ""), mediaCasterId);
			
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);
		}
		catch(Exception e)
		{}
		
		return mediaCasterDef;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	
	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	public boolean isHTTPOriginOn()
	{
		// Only mode 2 counts as on; modes 0 and 1 both report off.
		return httpOriginMode == 2;
	}
}
