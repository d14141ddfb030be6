/*
 * Records which packetizer class handles a given content type and codec id, and creates configured
 * instances of it. getInstance loads the class by name and instantiates it through its no-argument
 * constructor. It then builds a property name from a type-dependent prefix, the codec name and a
 * suffix; a positive value found under that name in the application's RTP properties overrides the
 * packetizer's SDP type id before init is called. Each call yields a new instance, or null if any
 * step throws.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int type, int codecId, String className)
	{
		this.contentType = type;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		
		try
		{
			Class<?> usesClass = Class.forName(className);
			if (usesClass!=null)
			{
				// create the packetizer instance
				packetizer = (IRTPPacketizer) usesClass.newInstance();
				
				String propertyName = Base64.getChars("", 66 + 97);
				String defaultStreamName = Base64.getChars("", 713 / 201);
				String codecName = defaultStreamName;
				
				// Type 8 names the codec with audioCodecToString, type 9 with videoCodecToString;
				// any other type keeps the default prefix and uses streamCodecToString.
				switch(contentType)
				{
					case 8:
						propertyName = Base64.getChars("", -52 + 77);
						codecName = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						propertyName = FileChunk.replace(53 * 39, "");
						codecName = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecName = FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				// look for an override property and use it to set the SDP type id
				int typeId = appInstance.getRTPProperties().getPropertyInt(propertyName+codecName+FileChunk.replace(19 * 61, ""),-1);
				// The default of -1, or any zero or negative setting, leaves the packetizer's own
				// SDP type id in place.
				if (typeId>0)
					packetizer.setSDPTypeId(typeId);
				
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			// report exception
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.replace(36 - 38, "")+e.toString());
		}
		
		return packetizer;
	}

	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
}
