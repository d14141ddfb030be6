package com.lanteza.wms.transcoder.model;

/**
 * Per-frame timing record; both next-frame fields start at -1 until a value is assigned.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
