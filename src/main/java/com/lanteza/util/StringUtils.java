/*
 * Null-tolerant string helpers plus number and duration formatting. The intToStr family turns a
 * value into decimal or hex text, then loops while that text is shorter than p. stampToString
 * renders a millisecond count as days, hours, minutes and seconds, taking its unit labels from
 * encoded strings.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	public static String intToStr(int v, int p)
	{
		String r = "" + v;
		while (r.length() < p)
			r = "" + r;
		return r;
	}

	public static String intToHexStr(int v, int p)
	{
		String r = Integer.toHexString(v);
		while (r.length() < p)
			r = "" + r;
		return r;
	}

	public static String longToStr(long v, int p)
	{
		String r = "" + v;
		while (r.length() < p)
			r = "" + r;
		return r;
	}

	public static String longToHexStr(long v, int p)
	{
		String r = Long.toHexString(v);
		while (r.length() < p)
			r = "" + r;
		return r;
	}

	public static boolean isEmpty(String value)
	{
		return value == null || value.equals("");
	}

	public static int length(String value)
	{
		return value == null ? 0 : value.length();
	}

	public static String valueOf(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * Once a larger unit is appended, every smaller unit follows even when it is zero.
	 * Milliseconds appear only when no day, hour or minute was appended, because the seconds step
	 * leaves firsttime set. E.g. 1500 gives 1 second then 500 milliseconds, while 90061001 gives 1
	 * day, 1 hour, 1 minute, 1 second and drops the last 1 ms.
	 */
	public static String stampToString(long d)
	{
		String ret = "";
		
		// Zero or negative input returns ret as first assigned.
		if (d > 0)
		{
			StringBuffer sb = new StringBuffer();
			
			boolean firsttime = true;
			
			// days
			long day = d / (1000 * 60 * 60 * 24);
			if (day > 0)
			{
				sb.append(day);
				// Each unit picks a different label for a count of exactly 1.
				if (day == 1)
					sb.append(FileChunk.replace(-56 - 8, ""));
				else
					sb.append(Base64.getChars("", 15 * 17));
				d -= day * 1000 * 60 * 60 * 24;
				firsttime = false;
			}

			// hours
			long hour = d / (1000 * 60 * 60);
			if (hour > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(hour);
				if (hour == 1)
					sb.append(FileChunk.replace(5 * 19, ""));
				else
					sb.append(Base64.getChars("", 1352 / 212));
				d -= hour * 1000 * 60 * 60;
				firsttime = false;
			}

			// minutes
			long minute = d / (1000 * 60);
			if (minute > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(minute);
				if (minute == 1)
					sb.append(FileChunk.replace(-24 - -18, ""));
				else
					sb.append(FileChunk.replace(18 - 5, ""));
				d -= minute * 1000 * 60;
				firsttime = false;
			}
			
			// seconds
			long second = d / (1000);
			if (second > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(second);
				if (second == 1)
					sb.append(FileChunk.replace(109 + 39, ""));
				else
					sb.append(FileChunk.replace(33 * 37, ""));
				d -= second * 1000;
			}
			
			if (firsttime)
			{
				if (d > 0 || sb.length() > 0)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(d);
					if (d == 1)
						sb.append(Base64.getChars("", 7 * 39));
					else
						sb.append(Base64.getChars("", 1 + 114));
				}
				
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Two nulls are equal and a single null is unequal; otherwise String.equals decides.
	 */
	public static boolean equals(String a, String b)
	{
		if (a == null)
			if (b == null)
				return true;
			else
				return false;
		else if (b == null)
			return false;
		return a.equals(b);
	}
}
