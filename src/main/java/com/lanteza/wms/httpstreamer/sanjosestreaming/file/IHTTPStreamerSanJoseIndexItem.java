package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * Time span of one chunk, in milliseconds.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}
