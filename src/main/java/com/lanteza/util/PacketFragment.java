package com.lanteza.util;

/**
 * Mutable view of an array range; the array is held, not copied, so changes to it show through.
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer;
	private int offset;
	private int len;

	/**
	 * Covers the whole array; a null buffer throws NullPointerException here.
	 */
	public PacketFragment(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	/**
	 * No range check is made; a bad offset or len only fails when the bytes are copied.
	 */
	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
