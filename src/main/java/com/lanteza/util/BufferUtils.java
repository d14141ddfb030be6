package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Big-endian by default: {0x01, 0x02} gives 0x0102, little-endian gives 0x0201. len must not
	 * exceed 8.
	 */
	public static long byteArrayToLong(byte[] data, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value |= (data[offset + (littleEndian ? i : len - 1 - i)] & 0xffL) << (8 * i);
		return value;
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		return byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data)
	{
		// Reads at most the first 8 bytes. A shorter array gives a smaller value.
		return byteArrayToLong(data, 0, Math.min(8, data.length), false);
	}

	/**
	 * Keeps the low 32 bits. Values shorter than 4 bytes are not sign-extended: 0xFFFFFF gives
	 * 16777215.
	 */
	public static int byteArrayToInt(byte[] data, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(data, offset, len, littleEndian);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return (int)byteArrayToLong(data, offset, len, false);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		return (int)byteArrayToLong(data, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] data)
	{
		return (int)byteArrayToLong(data, 0, Math.min(4, data.length), false);
	}

	public static short byteArrayToShort(byte[] data, int offset, int len)
	{
		return (short)byteArrayToLong(data, offset, len, false);
	}

	/**
	 * Writes only the low len bytes of value. Higher bytes are dropped.
	 */
	public static void longToByteArray(long value, byte[] data, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
			data[offset + (littleEndian ? i : len - 1 - i)] = (byte)(value >>> (8 * i));
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] data = new byte[len];
		longToByteArray(value, data, 0, len, false);
		return data;
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, data, offset, len, littleEndian);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static String byteArrayToString(byte[] data, int offset, int len)
	{
		// Decodes with the platform default charset.
		return new String(data, offset, len);
	}

	public static String byteArrayToString(byte[] data)
	{
		return new String(data);
	}

	/**
	 * Null on either side gives false. An empty prefix matches any non-null array.
	 */
	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		return buffer.getShort() & 0xffff;
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			// Two lower-case hex digits per byte, high nibble first: 0xAF gives "af".
			out[i * 2] = HEX[(data[offset + i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[data[offset + i] & 0x0f];
		}
		return new String(out);
	}

	public static String encodeHexString(byte[] data)
	{
		return encodeHexString(data, 0, data.length);
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd length is padded with a leading 0: "abc" gives {0x0a, 0xbc}. Characters that are
		// not hex throw NumberFormatException.
		if (str.length() % 2 != 0)
			str = "0" + str;
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return data;
	}
}
