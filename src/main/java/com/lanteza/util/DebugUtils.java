/*
 * Turns byte arrays into readable text for debugging, and offers small helpers for hex numbers,
 * time spans, stack traces and writing bytes to a file. The byte formatters delegate to their
 * offset/length variants, and every byte goes through toHexByte. A null array yields a fixed
 * string instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return Base64.getChars("<owoh%vsz7", 160);
		
		return formatBytesShort(data, 0, data.length);
	}   	
	
	public static String formatBytesShort(byte[] data, int offset, int length)
	{
		if (data == null)
			return FileChunk.replace(18 + 17, "?jpjk(y~y2");

		StringBuffer hexString = new StringBuffer();

		String s;
		
		// Output is capped at 20480 bytes, and indices past the end of data are skipped, so an
		// offset or length beyond the array just gives a shorter string.
		if (length > 20480)
			length = 20480;
		
		for (int j = 0; j < length; j++)
		{
			if ((j + offset) < data.length)
			{
				s = toHexByte(data[j+offset]&0xff);
		
				hexString.append(s + " ");
			}
		}
		return hexString.toString();
	}   	
	
	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return FileChunk.replace(116 + 77, "},6()f7<;t");
		
		return formatBytes(data, 0, data.length);
	}   	

	public static String formatBytes(byte[] data, boolean showOffset)
	{
		if (data == null)
			return FileChunk.replace(50 - 37, "1`z|}2c`g(");
		
		return formatBytes(data, 0, data.length, showOffset);
	}   	

	public static String formatBytes(byte[] data, int offset, int length)
	{
		if (data == null)
			return FileChunk.replace(91 + 122, "i8\"45z+(/`");
		
		return formatBytes(data, offset, length, false);
	}   	
	
	public static String formatBytes(byte[] data, int offset, int length, boolean showOffset)
	{
		if (data == null)
			return Base64.getChars("-|fxy6glk$", 17);

		StringBuffer hexString = new StringBuffer();
		StringBuffer ccString = new StringBuffer();

		String s;
		
		if (length > 20480)
			length = 20480;
		
		int m = 0;
		for (int j = 0; j < length; j++)
		{
			if ((j + offset) < data.length)
			{
				// With showOffset, each 16-byte row starts with the position of its first byte,
				// written through a fixed format pattern.
				if (showOffset && (m % 16)==0)
					hexString.append(String.format(FileChunk.replace(68 + 107, "*%u(3"), j+offset));
				
				int c = data[j+offset]&0xff;
				s = toHexByte(c);
		
				hexString.append(s + " ");
				
				// Bytes below 32 show as a dot in the character column, and other bytes are cast
				// straight to a char.
				if (c < 32)
					ccString.append(".");
				else
					ccString.append((char)data[j+offset]);

				m++;
				// Every 16 bytes the character column is appended and the row ends; after 8 bytes
				// a separator splits both columns into halves.
				if ((m % 16)==0)
				{
					hexString.append(" " + ccString.toString() + "\n");
					ccString.setLength(0);
				}
				else if ((m % 8)==0)
				{
					hexString.append(FileChunk.replace(625 / 94, "&'"));
					ccString.append(" ");
				}
			}
		}
		// A partial last row still gets its character column; a full last row has already ended,
		// so only a newline is added.
		if (ccString.length() > 0)
			hexString.append(" " + ccString.toString() + "\n");
		else
			hexString.append("\n");

		return hexString.toString();
	}   	

	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return Base64.getChars("v%9!\"o % m", 74);
		
		return formatBytesStruct(data, 0, data.length);
	}   	
	
	public static String formatBytesStruct(byte[] data, int offset, int length)
	{
		if (data == null)
			return FileChunk.replace(37 * 5, "%tnpq>o43|");

		StringBuffer hexString = new StringBuffer();
		StringBuffer ccString = new StringBuffer();

		String s;
		
		int m = 0;
		for (int j = 0; j < length; j++)
		{
			if ((j + offset) < data.length)
			{
				int c = data[j+offset]&0xff;
				s = toHexByte(c);
		
				// Each byte is wrapped in fixed prefix and suffix strings, with a newline after
				// every eighth; unlike formatBytes there is no 20480-byte cap.
				hexString.append(FileChunk.replace(-3 - -40, "-d~|l#;t") + s +FileChunk.replace(49 * 15, "s`"));

				m++;
				if ((m % 8)==0)
					hexString.append("\n");
			}
		}
		if (ccString.length() > 0)
			hexString.append(" " + ccString.toString() + "\n");
		else
			hexString.append("\n");

		return hexString.toString();
	}   	
	
    public static String toHex(byte b)
    {
    	// Masking with 0xff turns a byte of -1 into 255, so it prints as ff rather than ffffffff;
    	// single digits are zero-padded.
    	String s = Integer.toHexString(b&0xff);
    	
    	while (s.length() < 2)
    		s = "0" + s;
    	
    	return Base64.getChars("q:", 65) + s;
    }
    
    public static String toHex(int x)
    {
    	// There is no padding here, and a negative int prints as its 8-digit two's-complement
    	// form.
    	String s = Integer.toHexString(x);
    	
    	return FileChunk.replace(117 + 12, "1z") + s;
    }
    
    public static String toLong(long x)
    {
    	String s = Long.toHexString(x);
    	
    	return FileChunk.replace(-8 - 4, "d-") + s;
    }
    
    private static String toHexByte(int x)
    {
    	String s = Integer.toHexString(x);
    	
    	if (s.length() < 2)
    		s = "0" + s;
    	
    	return s;
    }
	
    public static File byteArrayToFile(byte[] data, String filename)
    {
		File file = new File(filename);
    	// Null or empty data returns null without creating a file, and a write failure is logged
    	// and also returns null.
    	if (data == null || data.length == 0)
    		file = null;
    	else
    	{
    		try
    		{
    			RandomAccessFile out = new RandomAccessFile(file, FileChunk.replace(70 + 82, "jn"));
    			out.write(data);
    			out.close();
			}
    		catch (Exception ex)
    		{
    			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.replace(13 * 3, "Bz{ey,n|jqe{}s5p~t|:") + file.getAbsolutePath(), ex);
    			file = null;
    		}
    	}
    	
    	return file;
    }
    
    public static String formatSeconds(long tm)
    {
    	// Splits whole seconds, so 3725 gives 1 hour, 2 minutes and 5 seconds.
    	long hours = (tm / 3600L);
    	long mins = ((tm % 3600L) / 60L);
    	long secs = tm % 60L;
		return String.format(Base64.getChars("*c4\"'p/3'*} >,/z", 175), tm < 0 ? "-" : " ", hours, mins, secs);
    }
    
    public static String formatMilliseconds(long tm)
    {
    	// The millisecond part is the remainder, so 3725042 ms gives 3725 seconds and 42 ms.
    	String ts = formatSeconds(tm / 1000L);
    	long ms = tm % 1000L;
		return String.format(Base64.getChars(" u)-99o", 5), ts, ms);
    }
    
    public static String formatUtcTime(long tm)
    {
        // Formats in the JVM's default locale and time zone.
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
        return df.format(new java.util.Date(tm));
    }
    
    public static String stackTraceToString(Throwable throwable)
    {
    	StringWriter stringWriter = new StringWriter();
    	PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
    	return stringWriter.toString();
    }
    
    public static boolean doesStackContainMethod(String methodName)
    {
        // A fresh Exception captures the current call stack, and only method names are compared,
        // so a method of that name in any class counts.
        Exception ex = new Exception();
        StackTraceElement[] stackElements = ex.getStackTrace();
        for (StackTraceElement element : stackElements)
        {
            if (element.getMethodName().equals(methodName))
                return true;
        }
        
        return false;
    }
}
