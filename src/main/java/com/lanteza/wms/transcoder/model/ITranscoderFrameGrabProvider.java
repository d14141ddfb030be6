package com.lanteza.wms.transcoder.model;

/**
 * Callers then wait for grabResult.onGrabFrame to receive the frame.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);
	/**
	 * Same as grabFrame above, but asks for a frame of the given size.
	 */
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);
}
