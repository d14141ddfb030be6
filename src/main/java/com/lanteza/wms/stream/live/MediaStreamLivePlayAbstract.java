package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play side of a live stream: hands the work to an ILivePlayer.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Subclasses must set this before init. Only init checks for null; every other method calls it
	 * directly, so a null player fails there.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		if (player != null)
			player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Does nothing here; repeating is not handled by this play type.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return player.play(out, audioObj, videoObj, dataObj, counters);
	}

	/**
	 * Same as the overload above, with an explicit stream passed through to the player.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, counters);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void pause(int status, long timecode)
	{
		player.pause(status, timecode);
	}

	public void pauseRaw(int status, long timecode)
	{
		player.pauseRaw(status, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void reset(boolean reseq)
	{
		player.reset(reseq);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * close and shutdown are separate player calls; shutdown here does not call close first.
	 */
	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}
