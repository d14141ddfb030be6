package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// a fragment of a VOD index: its start timecode, first sample and (once known, else -1) end timecode
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * Stays -1 until set, so check before subtracting timecode for a duration.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
