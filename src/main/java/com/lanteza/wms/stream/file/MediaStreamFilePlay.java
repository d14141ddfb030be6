package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play side of a file stream: keeps the playlist the client asked for and hands the work to a PlaylistPlayer.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Created once here and handed to the player in init, so nodes that setName adds reach that
	 * same player.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer player = null;
	/**
	 * Always true, because nothing in this class changes it.
	 */
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// Every delegating method below needs this player, so calling one before init throws
		// NullPointerException.
		this.player = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return player.play(parent, out, audioObj, videoObj, dataObj, counters);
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
		// Transition values 1 and 3 drop the current entries, leaving the new node alone. Any
		// other value appends it after them.
		if (playTransition == 1 || playTransition == 3)
			playlist.clear();
		playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, queryStr, ext, null, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void reset(boolean reseq)
	{
		player.reset(reseq);
	}

	public void resetNoLookup()
	{
		player.reset(false);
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
	 * Same as reset(true). resetNoLookup is the reset(false) counterpart.
	 */
	public void close()
	{
		player.reset(true);
	}

	public void shutdown()
	{
		player.shutdown();
	}
}
