package com.lanteza.util;

/**
 * A view of len bytes of buffer starting at offset; offset + len must stay within the buffer or
 * copying it fails.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
