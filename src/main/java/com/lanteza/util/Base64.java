package com.lanteza.util;

public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	/**
	 * Returns s unchanged. n is ignored.
	 */
	public static String getChars(String s, int n)
	{
		return s;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// With DONT_BREAK_LINES the output is one line. Otherwise it is MIME style, 76 characters
		// per line, separated by a newline.
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, new byte[]{'\n'});
		return encoder.encodeToString(java.util.Arrays.copyOfRange(source, off, off + len));
	}

	public static byte[] decode(String s)
	{
		// The MIME decoder skips characters outside the alphabet, line breaks included.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
