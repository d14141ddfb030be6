package com.lanteza.wms.httpstreamer.model;

/**
 * Holds one packet's bytes for processing. Only the buffer, offset and size can be replaced later;
 * sample and packetType are fixed once constructed. Offset and size are stored without being
 * checked against the buffer length.
 */
public class HTTPCryptoHolder implements IHTTPCryptoHolder
{
	protected long sample = -1;
	protected int packetType = 0;
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int size = 0;

	public HTTPCryptoHolder(long sample, int packetType, byte[] buffer, int offset, int size)
	{
		this.sample = sample;
		this.packetType = packetType;
		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
	}

	public long getSample()
	{
		return sample;
	}

	public int getPacketType()
	{
		return packetType;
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

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
