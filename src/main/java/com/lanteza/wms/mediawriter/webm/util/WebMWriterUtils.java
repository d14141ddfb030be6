package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class WebMWriterUtils
{
	private static final int GROUP_SIZE_BYTES = 8;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Minimal big-endian byte count, from 1 to 8. Zero still takes one byte, and 0x1234 gives 2.
	 */
	private static int byteCount(long value)
	{
		int bytes = 1;
		while (bytes < 8 && (value >>> (8 * bytes)) != 0)
			bytes++;
		return bytes;
	}

	// EBML ids carry their length marker: written as they are
	private static void writeId(WebMWriterOutputStream os, long id)
	{
		os.write(id, byteCount(id));
	}

	// EBML variable size integer of the given length
	private static void writeSize(WebMWriterOutputStream os, long size, int bytes)
	{
		// The marker bit sits just above the 7*bytes value bits. Size 5 in one byte is 0x85; in
		// eight bytes it is 0x01 followed by seven value bytes.
		os.write(size | (1L << (7 * bytes)), bytes);
	}

	private static void writeElementHeader(WebMWriterOutputStream os, long id, int dataLen)
	{
		writeId(os, id);
		int bytes = 1;
		// All-ones value bits are avoided, so a length of 127 already needs 2 bytes.
		while (bytes < 8 && dataLen >= (1L << (7 * bytes)) - 1)
			bytes++;
		writeSize(os, dataLen, bytes);
	}

	/**
	 * Writes the id and an 8-byte zero size. Pass the returned item to popGroupStart once the
	 * content is written.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream os, long id)
	{
		writeId(os, id);
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, os.getPosition());
		writeSize(os, 0, GROUP_SIZE_BYTES);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream os, WebMWriterGroupItem item)
	{
		int end = os.getPosition();
		os.setPosition(item.sizePosition);
		// The content length excludes the size field itself.
		writeSize(os, end - (item.sizePosition + GROUP_SIZE_BYTES), GROUP_SIZE_BYTES);
		os.setPosition(end);
	}

	public static void writeGroupStart(WebMWriterOutputStream os, long id, long size)
	{
		writeId(os, id);
		writeSize(os, size, GROUP_SIZE_BYTES);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream os, long id, int value)
	{
		// Masked so negative ints are written as their unsigned 32-bit value.
		writeUnsignedLong(os, id, value & 0xffffffffL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream os, long id, long value)
	{
		int bytes = byteCount(value);
		writeElementHeader(os, id, bytes);
		os.write(value, bytes);
	}

	public static void writeDouble(WebMWriterOutputStream os, long id, double value)
	{
		writeElementHeader(os, id, 8);
		os.write(Double.doubleToLongBits(value), 8);
	}

	public static void writeString(WebMWriterOutputStream os, long id, String value)
	{
		writeBytes(os, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream os, long id, byte[] value)
	{
		writeElementHeader(os, id, value.length);
		os.write(value, 0, value.length);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// Setting the low bit of the first byte means the id is never all zeros.
		uuid[0] |= 0x01;
		return uuid;
	}
}
