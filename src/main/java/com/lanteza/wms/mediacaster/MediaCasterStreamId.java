/*
 * Holds a stream's name together with the packetizer and repeater names attached to it, with plain
 * accessors and no validation.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{	
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	@Override
	public String toString()
	{
		// Concatenates fixed labels with the three fields; a field that is null appears as the
		// text null.
		return Base64.getChars("", 680 / 111)+name+FileChunk.replace(58 - -18, "")+liveStreamPacketizer+FileChunk.replace(3 * 55, "")+liveStreamRepeater+""; 
	}
}
