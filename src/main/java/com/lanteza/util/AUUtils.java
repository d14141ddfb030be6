package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream is)
	{
		byte[] data = new byte[24];
		
		if (is == null)
			return false;
		
		boolean readOK = true;
		
		try
		{
			if (is.read(data, 0, data.length) == -1)
				readOK = false;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.getChars("0&%!\u000e\")-/9vm", 66) + ex.toString());
			readOK = false;
		}

		return readOK;
	}

	public static byte[] readSample(InputStream is, int samplingRate)
	{
		if (is == null)
			return null;
		
		byte[] data = null;
		
		data = new byte[samplingRate];
		
		try
		{
			if (is.read(data, 0, data.length) == -1)
				data = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.getChars("aqtrDytjwy'>", 435) + ex.toString());
			data = null;
		}
		
		return data;
	}

	public static boolean readSamples(InputStream is, byte[] data, int dataSize, int numSamples)
	{
		if (is == null)
			return false;
		
		boolean readOK = true;
		
		try
		{
			if (is.read(data, 0, dataSize*numSamples) == -1)
				readOK = false;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.replace(-44 - -29, "#720\u00067:(5?(f}") + ex.toString());
			readOK = false;
		}
		
		return readOK;
	}

}
