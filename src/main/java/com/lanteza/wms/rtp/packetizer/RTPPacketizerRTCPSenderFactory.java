/*
 * Creates the RTCP sender used by a packetizer. A class named in the application's RTP properties
 * is loaded by reflection and built with its no-argument constructor; if no class is named, the
 * default RTPPacketizerRTCPSender is used. The sender is initialized with the application
 * instance, session and packetizer before it is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		String rtcpSenderClassName = null;
		try
		{
			rtcpSenderClassName = appInstance.getRTPProperties().getPropertyStr(Base64.getChars("", 17 - -25), null);
			
			if(rtcpSenderClassName!=null)
			{
				// If the named class cannot be loaded, instantiated or cast, rtcpSender stays
				// null; a warning with the class name is logged and null is returned.
				try
				{
					Class classRTCPSender=Class.forName(rtcpSenderClassName);	
					if(classRTCPSender!=null)
					{
						rtcpSender = (IRTPPacketizerRTCPSender)classRTCPSender.newInstance();
					}
				}
				catch(Exception e)
				{
				}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
			if(rtcpSender!=null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.replace(-42-38, "")+rtcpSenderClassName);
		}
		catch(Exception e)
		{
			// Exceptions outside the reflective step, such as a null appInstance, are logged and
			// leave whatever sender was built so far as the result.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.getChars("", 3 * 61)+e.toString());
		}
		return rtcpSender;
	}
}
