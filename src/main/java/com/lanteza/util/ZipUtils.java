package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	/**
	 * Closing the GZIP stream at the end of the try block writes the trailer; reading out before
	 * that would give truncated data.
	 */
	public static byte[] toGzip(byte[] data) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out))
		{
			gzip.write(data);
		}
		return out.toByteArray();
	}
}
