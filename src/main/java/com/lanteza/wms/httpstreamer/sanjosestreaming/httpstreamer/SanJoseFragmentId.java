/*
 * Parses a requested fragment file name into the values a San Jose request carries. These are a
 * session id, bitrate, start timecode, segment and fragment numbers, a play start and duration,
 * and a Base64-encoded query string. parseURL never returns null and never throws on bad fields.
 * Any field that is missing or fails to parse keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 stays when the name carries no play duration field.
	 */
	private long playDuration = -1;
	private String queryStr = "";

	/**
	 * When hasSegmentIdInfo is set, the tail of the name is cut off first and split into segment
	 * and fragment numbers, after skipping a fixed-length prefix on each. The last path component,
	 * up to its extension, is then split into fields, and each field is matched by its prefix. A
	 * field that does not parse is skipped, and later fields are still read.
	 */
	public static SanJoseFragmentId parseURL(String fileName, boolean hasSegmentIdInfo)
	{
		int pos = 0;
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();

		if (hasSegmentIdInfo)
		{
			pos = fileName.lastIndexOf("");
			if (pos < 0)
				return fragmentId;

			String segmentIdInfo = fileName.substring(pos + 1).trim();
			fileName = fileName.substring(0, pos);

			String[] segmentInfo = segmentIdInfo.split(FileChunk.replace(82 - 27, ""));

			if (segmentInfo.length >= 1 && segmentInfo[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(segmentInfo[0].substring(3));
				}
				catch (Exception ee)
				{
				}
			}

			if (segmentInfo.length >= 2 && segmentInfo[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(segmentInfo[1].substring(4));
				}
				catch (Exception ee)
				{
				}
			}
		}

		while (fileName.length() != 0 && fileName.endsWith(""))
		{
			pos = fileName.lastIndexOf("");
			fileName = fileName.substring(0, pos);
		}

		pos = fileName.lastIndexOf("");
		if (pos >= 0)
		{
			String sessionInfo = fileName.substring(pos + 1);
			int extEndIdx = sessionInfo.lastIndexOf("");
			if (extEndIdx >= 0)
			{
				String[] info = sessionInfo.substring(0, extEndIdx).split("");
				for (int i = 0; i < info.length; i++)
				{
					String thisInfo = info[i].trim();
					if (thisInfo.length() > 0)
					{
						try
						{
							if (thisInfo.startsWith(""))
								fragmentId.sessionId = thisInfo.substring(1);
							else if (thisInfo.startsWith(""))
								fragmentId.bitrate = Integer.parseInt(thisInfo.substring(1));
							else if (thisInfo.startsWith(""))
								fragmentId.startTimecode = Long.parseLong(thisInfo.substring(1));
							else if (thisInfo.startsWith(Base64.getChars("", 34 - -5)))
								fragmentId.playStart = Long.parseLong(thisInfo.substring(2));
							else if (thisInfo.startsWith(Base64.getChars("", -37 - 45)))
								fragmentId.playDuration = Long.parseLong(thisInfo.substring(2));
							else if (thisInfo.startsWith(""))
							{
								// The text is Base64-decoded after two character replacements. The
								// bytes are then turned into a String with a named charset, and a
								// failed conversion leaves an empty query string.
								byte[] queryStrBytes = Base64.decode(thisInfo.substring(1).replace("", "").replace("", ""));
								if (queryStrBytes != null)
								{
									try
									{
										fragmentId.queryStr = new String(queryStrBytes, Base64.getChars("", 23 * 17));
									}
									catch (Exception e)
									{
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch (Exception e)
						{

						}
					}
				}
			}
		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// Lists session id, bitrate, segment, fragment and start timecode; the play range and
		// query string are not included.
		StringBuffer ret = new StringBuffer();

		ret.append(FileChunk.replace(15 * 27, ""));

		ret.append(FileChunk.replace(37 * 41, "")) 		.append(sessionId) 		.append("");
		ret.append(Base64.getChars("", 37 * 63)) 		.append(bitrate) 		.append("");
		ret.append(FileChunk.replace(45 - 55, ""))		.append(segmentId) 		.append("");
		ret.append(Base64.getChars("", 17 * 47)) 		.append(fragmentId) 	.append("");
		ret.append(Base64.getChars("", 468 / 105))		.append(startTimecode) 	.append("");

		ret.append("");
		
		return ret.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

}
