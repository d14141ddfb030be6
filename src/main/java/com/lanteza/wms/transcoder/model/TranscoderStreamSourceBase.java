package com.lanteza.wms.transcoder.model;

/**
 * Common state for stream sources. init is a no-op hook for subclasses.
 */
public abstract class TranscoderStreamSourceBase
{
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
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
