/*
 * Base for audio and video stream descriptions: keeps the stream type, codec id and an optional
 * codec config block, and defines the byte layout that subclasses extend by calling super first.
 * That layout is a version byte, a 4-byte type, a 4-byte codec id, a 3-byte config length, then
 * the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the first byte; the video subclass reads it to decide whether
	 * its trailing frame rate exists.
	 */
	protected int version = -1;
    protected int type = -1;
    protected int codecId = -1;
    protected byte[] codecConfig = null;
	
    public void deepCopy(MediaCodecInfoBase info)
    {
    	this.type = info.type;
    	this.codecId = info.codecId;

    	// The config goes into a new array, so later changes to one object's bytes don't reach the
    	// other; a null source leaves null.
    	this.codecConfig = null;
    	if(info.codecConfig != null)
    	{
    		this.codecConfig = new byte[info.codecConfig.length];
        	System.arraycopy(info.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
    	}
    }
    
    @Override
    public boolean equals(Object obj)
    {
    	if(!(obj instanceof MediaCodecInfoBase))
    		return false;
    	
    	MediaCodecInfoBase info = (MediaCodecInfoBase)obj;
    	// Arrays.equals compares contents and treats two nulls as equal; hashCode uses
    	// Arrays.hashCode to match.
    	return type == info.type && codecId == info.codecId && Arrays.equals(codecConfig,info.codecConfig);
    }
    
    @Override
    public int hashCode()
    {
        int result = 17;
        result = 31 * result + type;
        result = 31 * result + codecId;
        result = 31 * result + Arrays.hashCode(codecConfig);
        return result;
    }
    
    public void setType(int type)
	{
		this.type = type;
	}
    
    public int getType()
	{
		return type;
	}
    
    public boolean isAudio()
    {
    	return type == 8;
    }
    
    public boolean isVideo()
    {
    	return type == 9;
    }
    
	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	/**
	 * Stores the given array itself, and getCodecConfig returns it without copying.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		int c = 1+4+4; //version, type, codec id
		// Example: a 5-byte config gives 9 + 3 + 5 = 17 bytes; null gives 12.
		c+=3+(codecConfig!=null?codecConfig.length:0);
		return c;
	}
    
    public int serialize(byte[] buffer, int ptr)
    {
    	buffer[ptr++] = 2; // version
    	BufferUtils.intToByteArray(type, buffer, ptr, 4);ptr+=4;
    	BufferUtils.intToByteArray(codecId, buffer, ptr, 4);ptr+=4;
		if(codecConfig!=null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buffer, ptr, 3);ptr+=3;
			System.arraycopy(codecConfig, 0, buffer, ptr, codecConfig.length);
			ptr+=codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buffer, ptr, 3);ptr+=3;
		}
		
    	return ptr;
    }
    
	public int deserialize(byte[] buffer, int ptr, int len)
    {
		version = buffer[ptr++];
		type = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		codecId = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		int dataLen = BufferUtils.byteArrayToInt(buffer,ptr,3);ptr+=3;
		// With a length of 0 no config is read and the field is left as it was.
		if(dataLen > 0)
		{
			codecConfig = new byte[dataLen];
			System.arraycopy(buffer, ptr, codecConfig, 0, codecConfig.length);
			ptr+=dataLen;
		}
    	return ptr;
    }

	public String toCodecsStr() 
	{
		return Base64.getChars("", 21 * 39);
	}

}
