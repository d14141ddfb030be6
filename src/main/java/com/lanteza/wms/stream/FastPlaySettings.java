package com.lanteza.wms.stream;

public class FastPlaySettings
{
	/**
	 * These defaults are replaced by the constructor, which takes multiplier, fps and direction.
	 */
	private double multiplier = 1.0;
	private double fps = 30.0;
	private int direction = 1;
	/**
	 * Holds -1 until setStartTC is called; the constructor never sets it.
	 */
	private long startTC = -1;
	private long startTCOffset = 0;

	public FastPlaySettings(double multiplier, double fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
