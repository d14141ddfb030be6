package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Takes a data buffer with its type and timecode and returns a buffer.
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte dataType, long timecode);
}
