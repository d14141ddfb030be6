package com.lanteza.wms.transcoder.model;

/**
 * Reports whether a worker is running and whether its encoder is in use.
 */
public interface ITranscoderWorker
{
	public boolean isRunning();
	public boolean isEncoderInUse();
}
