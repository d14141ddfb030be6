/*
 * Describes an audio stream on top of the type, codec id and codec config held by
 * MediaCodecInfoBase, and turns it into bytes, display text and a codec string. serialize and
 * deserialize let the base class handle its fields first, then write or read four 4-byte integers
 * in a fixed order. getSerializeSize, serialize and deserialize must therefore change together.
 * equals and hashCode extend the base results with the same four fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		// 8 is the type value isAudio tests for, so every instance built here reports itself as
		// audio.
		type = 8;
	}
	
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MediaCodecInfoAudio))
            return false;

        MediaCodecInfoAudio info = (MediaCodecInfoAudio)obj;
        // Equal only when the base fields (type, codec id, codec config contents) and all four
        // audio fields match.
        return super.equals(info) && audioSampleFrequency == info.audioSampleFrequency &&
        		audioChannels == info.audioChannels && audioSamplesPerFrame == info.audioSamplesPerFrame &&
        		audioObjectType == info.audioObjectType;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + audioSampleFrequency;
        result = 31 * result + audioChannels;
        result = 31 * result + audioSamplesPerFrame;
        result = 31 * result + audioObjectType;
        return result;
    }
    
    public void deepCopy(MediaCodecInfoAudio info)
    {
    	// The base copy gives this object its own codec config array; the four audio ints are then
    	// copied by value.
    	super.deepCopy(info);
    	
    	audioSampleFrequency = info.audioSampleFrequency;
    	audioChannels = info.audioChannels;
    	audioSamplesPerFrame = info.audioSamplesPerFrame;
    	audioObjectType = info.audioObjectType;
    }

    public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		int c = super.getSerializeSize();
		// Four audio fields at 4 bytes each add 16; with no codec config the base part is 12, so
		// the total is 28.
		c+=4*4;
		return c;
	}
	
    @Override
	public int serialize(byte[] buffer, int ptr)
    {
		// The base fields go first, and the returned pointer marks where the audio fields start;
		// deserialize reads them back in the same order.
		ptr = super.serialize(buffer, ptr);
		BufferUtils.intToByteArray(audioSampleFrequency, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(audioChannels, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, ptr, 4);ptr+=4;
		BufferUtils.intToByteArray(audioObjectType, buffer, ptr, 4);ptr+=4;
    	return ptr;
    }
    
    public byte[] serialize()
    {
    	byte buffer[] = new byte[getSerializeSize()];
    	serialize(buffer,0);
    	return buffer;
    }
    
    @Override
	public int deserialize(byte[] buffer, int ptr, int len)
    {
		// All four fields are read whatever version byte the base part found.
		ptr = super.deserialize(buffer, ptr, len);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		audioChannels = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
		audioObjectType = BufferUtils.byteArrayToInt(buffer,ptr,4);ptr+=4;
    	return ptr;
    }
    
    @Override
    public String toString()
    {
    	String ret = Base64.getChars("", 830 / 186);
    	
    	// Fills the pattern with the codec name, channels, frequency, samples per frame and object
    	// type. For codec ids 2 and 10 the object type is shown as an AAC profile name, otherwise
    	// as its plain number.
    	ret = String.format(
    			ret,
    			FLVUtils.audioCodecToString(codecId),
    			audioChannels,
    			audioSampleFrequency,
    			audioSamplesPerFrame,
    			(codecId==2 || codecId==10)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+""
    			);
    	
    	return ret;
    }

	@Override
	public String toCodecsStr()
	{
		String ret = Base64.getChars("", 5 * 41);
		
		// Codec ids not listed below keep the default string set above.
		switch(getCodecId())
		{
		case 0:
			ret = FileChunk.replace(330 / 100, "");
			break;
			
		case 1:
			ret = FileChunk.replace(63 * 35, "");
			break;
			
		case 2:
			ret = Base64.getChars("", 3 * 3);
			// The object type is appended as decimal text after the fixed prefix; id 15 below does
			// the same.
			ret += getAudioObjectType();
			break;
			
		case 3:
			ret = Base64.getChars("", 1294 / 243);
			break;
			
		case 4:
			ret = FileChunk.replace(33 * 41, "");
			break;
			
		case 5:
			ret = FileChunk.replace(13 - -61, "");
			break;
			
		case 6:
			ret = FileChunk.replace(354 / 54, "");
			break;
			
		case 7:
			ret = FileChunk.replace(13 + 71, "");
			break;
			
		case 8:
			ret = FileChunk.replace(6 - 41, "");
			break;
			
		case 9:
			ret = FileChunk.replace(626 / 160, "");
			break;
			
		case 10:
			// An object type of 0 or less is not appended, and a different fixed string is
			// returned instead.
			if(getAudioObjectType() > 0)
			{
				ret = FileChunk.replace(1196 / 183, "");
				ret += getAudioObjectType();
			}
			else
				ret = Base64.getChars("", 20 - 58);
			break;
		case 11:
			ret = FileChunk.replace(83 + 74, "");
			break;
		case 15:
			ret = FileChunk.replace(1167 / 190, "");
			ret += getAudioObjectType();
			break;
		}

		return ret;
	}    
}
