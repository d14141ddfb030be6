package com.lanteza.wms.mediareader.h264;

// the sample of each track (-1 at its end) a cursor was at
public class H264CursorPosition
{
	final long videoSample;
	final long audioSample;
	final long dataSample;

	/**
	 * Final fields make a position an unchanging snapshot that can be stored and handed back
	 * later.
	 */
	H264CursorPosition(long videoSample, long audioSample, long dataSample)
	{
		this.videoSample = videoSample;
		this.audioSample = audioSample;
		this.dataSample = dataSample;
	}
}
