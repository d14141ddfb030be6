/*
 * Holds one media entry's naming, query and bitrate settings as plain properties; setters store
 * values unchanged and toString prints every field in a fixed order.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	/**
	 * String fields start null, and toString prints unset ones as null through string
	 * concatenation.
	 */
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1, not 0, so toString shows -1 until a bitrate is set.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String name)
	{
		this.srcName = name;
	}
	
	/**
	 * Each segment pairs fixed text with one field; mediaType and systemBitrate come last, with
	 * nothing appended after them.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.replace(205 / 68, ""));
		sb.append(Base64.getChars("", 550 / 81) + srcName + Base64.getChars("", -55 - -43));
		sb.append(Base64.getChars("", 717 / 158) + streamName + Base64.getChars("", 63 * 5));
		sb.append(FileChunk.replace(53 * 45, "") + streamExt + Base64.getChars("", 53 * 33));
		sb.append(Base64.getChars("", 21 - 34) + queryParams + FileChunk.replace(31 + 25, ""));
		sb.append(Base64.getChars("", 31 * 49) + mediaType + "");
		sb.append(FileChunk.replace(61 * 61, "") + systemBitrate + "");
		sb.append("");
		return sb.toString();
	}
}
