/*
 * Builds a depacketizer from the class name in an item, optionally wraps it in a second class
 * named in the properties, and gives the result its merged properties before init. Properties are
 * taken first from the item and then from the application instance's RTP properties, so the
 * instance's values win on duplicate keys. Failures are logged rather than thrown, and the caller
 * gets null when the depacketizer itself can't be created.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory 
{
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		
		try
		{
			WMSProperties instanceProperties = new WMSProperties();
			if (rtpDePacketizerItem != null)
				instanceProperties.putAll(rtpDePacketizerItem.getProperties());	
			
			if (appInstance != null)
				instanceProperties.putAll(appInstance.getRTPProperties());
	
			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			// If the wrapper class fails to load, the error is logged and creation goes on,
			// returning the depacketizer without a wrapper.
			String rtpDePacketizerWrapperClass = instanceProperties.getPropertyStr(Base64.getChars("", 47 * 31));
			if (rtpDePacketizerWrapperClass != null)
			{
				try
				{
					Class<?> depacketizerWrapper = Class.forName(rtpDePacketizerWrapperClass);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)depacketizerWrapper.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.getChars("", 488 / 142) + rtpDePacketizerWrapperClass + Base64.getChars("", 25 * 61) + e.toString());
					e.printStackTrace();
				}
			}
	
			// A null item throws here; the outer catch logs it and null is returned.
			String rtpDePacketizerClass = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> depacketizer = Class.forName(rtpDePacketizerClass);
				if (depacketizer != null)
				{
					rtpDePacketizer = (IRTPDePacketizer)depacketizer.newInstance();
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.replace(7 + 66, "") + rtpDePacketizerWrapperClass + "");
				}
			}
			catch(Exception e)
			{
				// Licensing failures are not logged here, but they still leave the result null.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.replace(38 + 29, "") + rtpDePacketizerClass + FileChunk.replace(4 + 100, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			if (rtpDePacketizer != null)
			{
				// The wrapper takes the depacketizer's place and holds the inner one, so
				// setProperties and init below are called on the wrapper.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				// Properties go in before init because init reads settings from them.
				rtpDePacketizer.setProperties(instanceProperties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.getChars("", 820 / 249) + e.toString());
			e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}
}
