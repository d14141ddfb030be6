/*
 * Records one chunk entry of H.264 content, adding the first and last video sample numbers it
 * covers to the timecodes it inherits. toString formats the index, start and stop timecodes and
 * both sample numbers into one line.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
    public long getStartVideoSample()
    {
    	return startVideoSample;
    }

    public void setStartVideoSample(long startVideoSample)
    {
    	this.startVideoSample = startVideoSample;
    }

    public long getLastVideoSample()
    {
    	return lastVideoSample;
    }

    public void setLastVideoSample(long lastVideoSample)
    {
    	this.lastVideoSample = lastVideoSample;
    }
    
    @Override
    public String toString()
    {
        return String.format(FileChunk.replace(60 + 100, ""), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
    }
}
