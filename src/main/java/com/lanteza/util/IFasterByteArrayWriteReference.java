package com.lanteza.util;

/**
 * Writes len bytes of buffer from offset; byReference is left to the implementation to honour.
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int len, boolean byReference);
}
