package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Player side of a live stream. The int play methods return the total send length and add to the
 * caller's counters; the boolean play methods report whether playback can go ahead.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void pause(int status, long timecode);
	public void pauseRaw(int status, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void reset(boolean reseq);
	public void resetNoLookup();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
	/**
	 * setLock lets several players share one monitor for their playback state.
	 */
	public Object getLock();
	public void setLock(Object lock);
}
