/*
 * Records a start instant when constructed and reports the time elapsed since then as
 * milliseconds, seconds or a formatted stamp. The start date is formatted using the time zone and
 * locale from SystemUtils.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0;
	
	public ElapsedTimer()
	{
		this.startDate = new Date();
		this.startMillis = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}
	
	public long getTime()
	{
		// The elapsed time uses the millisecond clock reading taken at construction, so 2500 ms
		// later getTimeSeconds returns 2.5.
		return System.currentTimeMillis() - startMillis;
	}
	
	public double getTimeSeconds()
	{
		return (double)getTime() / 1000.0;
	}
	
	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}
	
    private final String formatDate(Date date)
    {
    	return date == null ? FileChunk.replace(33 + 94, "1ewgq") : (FastDateFormat.getInstance(FileChunk.replace(29 * 49, "HKJ<1_^Y5r7a`cb<UV%ml8pw%\\"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
    }
    
    private final String formatElapsed(long timems)
    {
    	// A start of zero gets a fixed string; otherwise the elapsed span goes to
    	// StringUtils.stampToString.
    	return timems == 0 ? Base64.getChars("w\u007fmyo", 153) : StringUtils.stampToString(System.currentTimeMillis() - timems);    	
    }

}
