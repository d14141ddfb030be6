package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AMF3Utils
{
	/**
	 * AMF3 U29: up to three 7-bit groups with 0x80 as the continuation bit, then a full 8-bit
	 * fourth byte. Bytes 0x81 0x00 give 128. The result is unsigned; sign extension is left to
	 * callers.
	 */
	public static int deserializeInt(ByteBuffer inBuf)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = inBuf.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (inBuf.get() & 0xff);
	}

	/**
	 * Masks to 29 bits, so negative values go out as their 29-bit two's complement. 300 gives 0x82
	 * 0x2C.
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		value &= 0x1fffffff;
		// Four-byte form: the last byte carries 8 bits, so the first three carry bits 28..8 via
		// shifts of 22, 15 and 8.
		if (value >= 0x200000)
		{
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
			return;
		}
		if (value >= 0x4000)
			out.write(((value >> 14) & 0x7f) | 0x80);
		if (value >= 0x80)
			out.write(((value >> 7) & 0x7f) | 0x80);
		out.write(value & 0x7f);
	}

	/**
	 * Header low bit 0 means an index into the string table; 1 means an inline length in bytes.
	 * Empty strings are never added to the table.
	 */
	public static String deserializeString(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(inBuf);
		if ((header & 1) == 0)
			return context.getString(header >> 1);
		String value = readUTF(inBuf, header >> 1);
		if (value.length() > 0)
			context.addString(value);
		return value;
	}

	/**
	 * Reads exactly len bytes; fewer remaining throws BufferUnderflowException.
	 */
	public static String readUTF(ByteBuffer inBuf, int len)
	{
		byte[] bytes = new byte[len];
		inBuf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Header 1: inline string of length 0.
	 */
	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(1);
	}
}
