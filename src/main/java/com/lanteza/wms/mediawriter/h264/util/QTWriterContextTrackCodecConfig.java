/*
 * Holds the codec setup for one track being written: raw H.264 and AAC configuration bytes, the
 * values decoded from them, and the video size, audio rate, channel count and item count derived
 * along the way. Setting a config decodes it at once and copies the width and height, or the
 * channels and sample rate, into the plain fields, which the setters can still overwrite
 * afterwards. MP3 tracks fill the audio fields from a frame header instead. Pre-formatted bytes,
 * when set, make the item count the number of size-prefixed entries in them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig 
{
	/**
	 * Raw configuration bytes as passed in; the decoded forms are kept separately in
	 * h264CodecConfigInfo and aacFrame.
	 */
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	
	/**
	 * Each added type raises itemCount to the list size.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	
	// default value for videoWidth and videoHeight
	private int videoHeight = -1;
	/**
	 * Stays -1 until a decoded H.264 config or setVideoWidth supplies a width.
	 */
	private int videoWidth = -1;
	
	private int audioSampleRate = 0;
	/**
	 * Defaults to stereo until an AAC config, MP3 header or setter says otherwise.
	 */
	private int audioChannelCount = 2;
	private int itemCount = 1;
	
	public void addDataType(String type)
	{
		dataTypes.add(type);
		itemCount = dataTypes.size();
	}
	
	/**
	 * Returns a new list, so callers cannot change the stored types through it.
	 */
	public List<String> getDataTypes()
	{
		List<String> list = new ArrayList<String>();
		list.addAll(dataTypes);
		
		return list;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// Counts the entries in a buffer of size-prefixed items (4-byte size at the start of each).
	private final int countEntries(byte[] chunk)
	{
		// Each entry's first 4 bytes give its full length. For a 20-byte buffer holding entries of
		// 8 and 12 bytes, pos goes 0 to 8 to 20 and the count is 2. A size of zero or less stops
		// the scan, and a trailing piece shorter than 4 bytes is not counted.
		int count = 0;
		int pos = 0;
		while(pos+4 <= chunk.length)
		{
			int size = (int)BufferUtils.byteArrayToLong(chunk,pos,4);
			if(size<=0)
				break;
			pos += size;
			count++;
			if(pos>=chunk.length)
				break;
		}
		return count;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// A null array clears the bytes but leaves the previous itemCount unchanged.
		if (bytes!=null)
			this.itemCount = countEntries(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return this.h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		// A null config clears the decoded info, but the width and height from an earlier config
		// stay as they were.
		if (h264CodecConfig != null)
			this.h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			this.h264CodecConfigInfo = null;

		if (this.h264CodecConfigInfo!=null)
		{
			this.videoWidth = this.h264CodecConfigInfo.width;
			this.videoHeight = this.h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.getChars("",15*17)+this.h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		// Decoding starts at offset 0. As with H.264, a null config leaves the earlier channel
		// count and sample rate in place.
		if (aacCodecConfig != null)
			this.aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			this.aacFrame = null;
		
	    if (this.aacFrame!=null)
	    {
	    	this.audioChannelCount = aacFrame.getChannels();
	    	this.audioSampleRate = aacFrame.getSampleRate();
	    	WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.getChars("",36+62)+this.aacFrame.toString());
	    }
			
	}
	
	public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
	{
	    try
	    {
		    MP3HeaderData hdr = new MP3HeaderData();
		    int header=MP3BufferedDecoder.syncHeader((byte)'\0', mp3Frame, hdr);
		    // A result of 0 means no frame header was found, and the audio fields stay unchanged.
		    if (header==0) return;

			MP3BufferedDecoder.decodeHeader(header, 0, hdr);
						
			// Header mode 3 is counted as one channel; every other mode counts as two.
			this.audioChannelCount = (hdr.h_mode==3 ? 1 : 2);
	    	this.audioSampleRate = MP3BufferedDecoder.frequency(hdr);    

	    	WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.replace(1260/234,"")+this.audioChannelCount+FileChunk.replace(9*15,"")+this.audioSampleRate);
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.replace(23*21,"")+e.toString());
	    	e.printStackTrace();
	    }
	}

	
	public byte[] getH264CodecConfig()
	{
		return this.h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return this.aacCodecConfig;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	
	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}
	
	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	
	public void setAudioChannelCount(int audioChannelCount) {
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	/**
	 * Overrides whatever count addDataType or setBytes last computed.
	 */
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
	
	

}
