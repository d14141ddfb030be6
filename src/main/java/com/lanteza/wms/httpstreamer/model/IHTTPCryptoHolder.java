package com.lanteza.wms.httpstreamer.model;

/**
 * One sample to decrypt. The buffer slice given by offset and size is passed to the decryptor, and
 * a negative sample number makes the reader skip it.
 */
public interface IHTTPCryptoHolder
{
	public long getSample();
	public int getPacketType();
	public byte[] getBuffer();
	public int getOffset();
	public int getSize();
}
