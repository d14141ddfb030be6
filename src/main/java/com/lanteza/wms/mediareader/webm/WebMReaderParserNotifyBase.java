package com.lanteza.wms.mediareader.webm;

/**
 * Callbacks that do nothing. A subclass overrides only the events it needs.
 */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long uid, byte[] flags, long defaultDuration, String language, String codec, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long flags, long pixelWidth, long pixelHeight, long crop[], double frameRate, boolean parsed)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
