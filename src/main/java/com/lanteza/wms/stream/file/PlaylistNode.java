package com.lanteza.wms.stream.file;

/**
 * One item of a playlist: a stream with its play start, play length and the timecode range worked out from them.
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = "";
	private String queryStr = "";
	private double playStart = 0.0;
	private double playLen = -1.0;
	private int playReset = 1;
	private boolean sentStreamNotFound = false;
	private long startTC = 0;
	private long stopTC = 0;
	private boolean startTCValid = false;
	private boolean stopTCValid = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		// Null extension and query become empty strings. setStreamExt does not do this, so it can
		// still store null.
		this.streamExt = streamExt == null ? "" : streamExt;
		this.queryStr = queryStr == null ? "" : queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	/**
	 * Rounds the play length to a whole number: 2500.4 gives 2500, and the default -1.0 gives -1.
	 */
	public long getDuration()
	{
		return Math.round(playLen);
	}

	public long getStartTC()
	{
		return startTC;
	}

	/**
	 * Setting a timecode also marks it valid, and nothing clears the flag. This separates a real 0
	 * from the unset default of 0.
	 */
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		this.startTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
