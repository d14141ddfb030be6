/*
 * Bundles the source-side settings of one transcoder stream: audio, video and data parts, a
 * properties bag, and a logStop flag. init forwards the stream to the audio, video and data parts
 * in that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();
	
	private boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}
	
	public WMSProperties getProperties()
	{
        return properties;
    }
    
	/**
	 * The output is a fixed text and includes none of the fields.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(FileChunk.replace(618 / 148, ""));
		
		return buff.toString();
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
	
}
