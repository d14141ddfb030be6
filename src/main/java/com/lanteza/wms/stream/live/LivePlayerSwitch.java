package com.lanteza.wms.stream.live;

/**
 * Per-player state for switching a player between streams. The public switch fields start at -1, 0
 * or false until a caller sets them.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String subscriberStreamName = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String subscriberStreamName, int playerTransition)
	{
		this.name = name;
		this.subscriberStreamName = subscriberStreamName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
