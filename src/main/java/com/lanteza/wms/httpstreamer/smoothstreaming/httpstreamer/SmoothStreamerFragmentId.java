/*
 * Turns a fragment request URL into a bitrate, start timecode, chunk id, session id and fragment
 * type, plus a flag for each section that appeared. parseURL searches the URL for each section
 * marker in array order. parseURL2 instead splits the tail of the URL into prefixed parameters.
 * Both fill a new instance that callers read through the getters and has*Section methods.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The array order is a contract. Index i picks the switch case in parseURL and the flag read
	 * by each has*Section method, and SmoothStreamingURL tests path items against these markers.
	 */
	public static final String SECTIONSTARTS[] = {
		FileChunk.replace(-63 - -8, ""),
		Base64.getChars("", 77 + 97),
		FileChunk.replace(-30 - -42, ""),
		FileChunk.replace((377/81), ""),
		Base64.getChars("", 39 - 18),
		FileChunk.replace((418/60), ""),
		Base64.getChars("", 8 + 102),
		Base64.getChars("", -38 - -39)
	};
		
	/**
	 * One flag per section. A flag is set only when that section's value parses as a long.
	 */
	private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
	
	// fragment params
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Starts at 9. The parsers only ever change it to 8 or 9.
	 */
	private int fragmentType = 9;	
	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String urlStr)
	{	
		SmoothStreamerFragmentId ssf = new SmoothStreamerFragmentId();

		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String sectionStartStr = SECTIONSTARTS[i];
			
			//find section start
			int pos1 = urlStr.toLowerCase().indexOf(sectionStartStr);
			// Markers are searched in the lowercased URL, so a marker containing uppercase letters
			// can never match.
			if(pos1>=0)
			{
				int pos2 = urlStr.indexOf("", pos1);
				int pos3 = urlStr.indexOf("", pos1);
				if(pos2>=0 && pos3>=0)
				{
					String value = null;
					String type = null;
					value = urlStr.substring(pos2+1, pos3);
					// A leading type is split off only when the delimiter is past position 0. The
					// rest is the value.
					int delim = value.indexOf("");
					if(delim>0)
					{
						type = value.substring(0, delim);
						value = value.substring(delim+1);
					}
					
					long l = 0;
					// A value that does not parse as a long makes the whole section count as
					// absent, and that section's fields keep their defaults.
					boolean hasInt = true;
					try { l = Long.parseLong(value); }
					catch(Exception e) { hasInt = false; }
					
					if(hasInt)
					{
						ssf.sectionPresent[i] = true;
						switch(i)
						{
							case 0:
								// Narrowing to int discards the high bits of values outside the
								// int range.
								ssf.bitrate = (int)l;
								break;
							case 2:
							case 5:
							case 1:
								// Sections 1, 2 and 5 all write the same fields, and the loop runs
								// in array order, so the last one present wins. For example, with
								// sections 1 and 5 present, startTimecode comes from 5, info is
								// false and keyframes is true.
								ssf.startTimecode = l;
								ssf.info = (i==2);
								ssf.keyframes = (i==5);
								if(type != null)
									ssf.fragmentType = type.equalsIgnoreCase(Base64.getChars("", 5 * 23)) ? 9 : 8;
								break;
							case 3:
								// Stored as the parsed number's decimal form, so leading zeros are
								// lost: "007" becomes "7".
								ssf.sessionId = l+"";
								break;
							case 4:
								ssf.chunkId = l;
								if(type != null)
									ssf.fragmentType = type.equalsIgnoreCase(FileChunk.replace(25 * 57, "")) ? 9 : 8;
								break;
						}
					}
				}
			}
		}

		return ssf;	
	}
	
	/**
	 * Returns null unless both boundary markers are found. Each parameter is classified by its
	 * prefix, tested in order, and the first match wins. A parse failure skips only that parameter
	 * and leaves its field at the default.
	 */
	public static SmoothStreamerFragmentId parseURL2(String urlStr)
	{	
		SmoothStreamerFragmentId ssf = null;
		
		int idx1 = urlStr.lastIndexOf("");
		if(idx1 >= 0)
		{
			String p = urlStr.substring(idx1+1);
			
			int idx2 = p.lastIndexOf("");
			if(idx2>=0)
			{
				p = p.substring(0, idx2);
				
				ssf = new SmoothStreamerFragmentId();
				
				String paramsStr[] = p.split("");
				
				for(int i=0; i<paramsStr.length; i++)
				{
					p = paramsStr[i].trim();
					if(p.length() > 0)
					{
						try {
							if(p.startsWith(""))
							{
								ssf.fragmentType = 8;
							}
							else if(p.startsWith(""))
							{
								ssf.fragmentType = 9;
							}
							else if(p.startsWith(""))
							{
								// The one-character prefix is dropped before the value is used.
								p = p.substring(1);
								ssf.sessionId = p;
							}
							else if(p.startsWith(""))
							{
								p = p.substring(1);
								ssf.chunkId = Long.parseLong(p);
							}
							else if(p.startsWith(""))
							{
								p = p.substring(1);
								ssf.bitrate = Integer.parseInt(p);
							}
							else if(p.startsWith(""))
							{
								p = p.substring(1);
								ssf.startTimecode = Long.parseLong(p);
							}
						}
						catch(Exception e)
						{}
					}
				}
			}
		}
		return ssf;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	/**
	 * Each has*Section method reads the flag at the fixed position that matches the SECTIONSTARTS
	 * order.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}
	
	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}
	
	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}
	
	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
	
	public String toString()
	{
		// Builds a readable dump of every parsed field for logs.
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.replace(51-24, ""));
		
		out.append(Base64.getChars("", 32 - -46) + sessionId + "");
		out.append(Base64.getChars("", 13 * 63) + bitrate + "");
		out.append(Base64.getChars("", 39 * 49) + startTimecode + "");
		out.append(FileChunk.replace(61*37, "") + chunkId + "");
		out.append(Base64.getChars("", 543/158) + fragmentType + "");
		out.append(FileChunk.replace(51+121, "") + info + ""); //info
		out.append(FileChunk.replace(489/83, "") + keyframes + ""); //keyframes
		out.append("");
		
		return out.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
