package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: the base of the repeater players, which fetch and send the data themselves.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * The stream bound by init. The no-argument play() reports on this one.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;
	/**
	 * This lock is owned by the player. setLock can hand in another object so that callers
	 * synchronize on one shared monitor.
	 */
	protected Object lock = new Object();

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	/**
	 * Writes nothing to out and always returns 0. Subclasses send the data themselves.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return 0;
	}

	/**
	 * True only when the given stream exists and is open. Nothing is played.
	 */
	public boolean play(IMediaStream stream)
	{
		return stream != null && stream.isOpen();
	}

	public boolean play()
	{
		return stream != null && stream.isOpen();
	}

	public void pause(int status, long timecode)
	{
	}

	public void pauseRaw(int status, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void reset(boolean reseq)
	{
	}

	public void resetNoLookup()
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
