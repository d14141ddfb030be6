/*
 * Describes a video stream on top of MediaCodecInfoBase: coded and display frame sizes, profile,
 * level and frame rate. serialize and deserialize call the base class first, then write or read
 * six 4-byte integers followed by the frame rate as 8 raw double bits. getSerializeSize, serialize
 * and deserialize must keep that same order. deserialize uses the version byte read by the base
 * class to decide whether the frame rate is present. equals and hashCode extend the base results
 * with every video field.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		// 9 is the type value isVideo tests for, so every instance reports itself as video.
		type = 9;
	}
	
    public void deepCopy(MediaCodecInfoVideo info)
    {
    	// The base copy duplicates the codec config array; the video fields are plain values
    	// copied directly.
    	super.deepCopy(info);
    	
    	videoWidth = info.videoWidth;
    	videoHeight = info.videoHeight;
    	displayWidth = info.displayWidth;
    	displayHeight = info.displayHeight;
    	videoProfile = info.videoProfile;
    	videoLevel = info.videoLevel;
    	frameRate = info.frameRate;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MediaCodecInfoVideo))
            return false;

        MediaCodecInfoVideo info = (MediaCodecInfoVideo)obj;
        return super.equals(info) && videoWidth == info.videoWidth &&
        		videoHeight == info.videoHeight && displayWidth == info.displayWidth &&
        		displayHeight == info.displayHeight && videoProfile==info.videoProfile &&
        		videoLevel==info.videoLevel && frameRate==info.frameRate;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + videoWidth;
        result = 31 * result + videoHeight;
        result = 31 * result + displayWidth;
        result = 31 * result + displayHeight;
        result = 31 * result + videoProfile;
        result = 31 * result + videoLevel;
        
        // The double is hashed through its 64-bit pattern, mixing in the high 32 bits and then the
        // low 32 bits as two separate ints.
        long l = Double.doubleToLongBits(frameRate);
        result = 31 * result + (int)(l >>> 32);
        result = 31 * result + (int)(l & 0xFFFFFFFF);
        
        return result;
    }
    
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	public int getVideoLevel()
	{
		return videoLevel;
	}
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	@Override
	public int getSerializeSize()
	{
		int c = super.getSerializeSize();
		// Six 4-byte fields plus 8 for the frame rate add 32; with no codec config the total is 12
		// + 32 = 44.
		c+=6*4; //sizes, profile, level
		c+=8; //frame rate
		return c;
	}
	
    @Override
	public int serialize(byte[] buffer, int ptr)
    {
		ptr = super.serialize(buffer, ptr);
		
		BufferUtils.intToByteArray(videoWidth, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(videoHeight, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(displayWidth, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(displayHeight, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(videoProfile, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(videoLevel, buffer, ptr, 4);ptr+=4;
		
		// Storing the raw bits keeps the exact double value; deserialize restores it with
		// longBitsToDouble.
		long l = Double.doubleToLongBits(frameRate);
		BufferUtils.longToByteArray(l, buffer, ptr, 8);ptr+=8;
		
    	return ptr;
    }
    
    public byte[] serialize()
    {
    	// Allocates exactly getSerializeSize bytes and fills them from offset 0.
    	byte buffer[] = new byte[getSerializeSize()];
    	serialize(buffer,0);
    	return buffer;
    }
    
    @Override
	public int deserialize(byte[] buffer, int ptr, int len)
    {
		ptr = super.deserialize(buffer, ptr, len);
		
		videoWidth = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		videoHeight = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		displayWidth = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		displayHeight = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		videoProfile = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		videoLevel = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		
		// frame rate is only present from version 2 on
		if(version>1 && ptr+8<=len)
		{
			// Reached only when ptr+8 also does not pass len; otherwise frameRate keeps its
			// current value, which is 0 for a new object.
			long l = BufferUtils.byteArrayToLong(buffer,ptr,8);ptr+=8;
			frameRate = Double.longBitsToDouble(l);
		}
		
    	return ptr;
    }
    
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
    {
    	String ret = FileChunk.replace(17 * 55, "");
    	
    	// For codec id 7 the profile and level are shown as H.264 names, for other ids as plain
    	// numbers; the frame rate fills the last slot.
    	ret = String.format(
    			ret,
    			FLVUtils.videoCodecToString(codecId),
    			(codecId==7)?H264Utils.profileIDCToString(videoProfile):(videoProfile+""),
    			(codecId==7)?H264Utils.levelIDCToString(videoLevel):(videoLevel+""),
    			videoWidth,
    			videoHeight,
    			displayWidth,
    			displayHeight,
    			frameRate
    			);
    	
    	return ret;
    }

	@Override
	public String toCodecsStr()
	{
		String ret = FileChunk.replace(85 + 111, "");
		
		// Codec ids not listed below keep the default string set above.
		switch(getCodecId())
		{
		case 2:
			ret = Base64.getChars("", 84 + 86);
			break;
		case 3:
			ret = Base64.getChars("", 127 + 20);
			break;
		case 4:
			ret = FileChunk.replace(1033 / 206, "");
			break;
		case 5:
			ret = FileChunk.replace(22 - 30, "");
			break;
		case 6:
			ret = FileChunk.replace(-65 - 54, "");
			break;
		case 7:
			int level = getVideoLevel();
			int profile = getVideoProfile();
			// Profile and level are appended as decimal text with nothing between them. For
			// example, profile 100 and level 40 give the prefix plus "10040". If either is 0 or
			// less, a fixed string is returned instead.
			if(level>0 && profile>0)
				ret = FileChunk.replace(-4 - -11, "")+profile+""+level;
			else
				ret = Base64.getChars("", 39 - 61);
			break;
		case 8:
			ret = Base64.getChars("", -19 - 59);
			break;
		case 9:
			ret = FileChunk.replace(1225 / 214, "");
			break;
		case 10:
			ret = FileChunk.replace(51 + 26, "");
			break;
		case 11:
			ret = Base64.getChars("", 104 + 95);
			break;
		}

		return ret;
	}
	
    /**
     * These getters return the same fields as getVideoWidth, getVideoHeight, getVideoProfile and
     * getVideoLevel under other names, and getCodec returns the codec id.
     */
    public int getFrameWidth()
    {
    	return videoWidth;
    }
    public int getFrameHeight()
    {
    	return videoHeight;
    }
    public int getProfile()
    {
    	return videoProfile;
    }
    public int getLevel()
    {
    	return videoLevel;
    }
    public int getCodec() 
    {
		return codecId;
	}

}
