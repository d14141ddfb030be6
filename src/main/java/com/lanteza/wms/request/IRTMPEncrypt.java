package com.lanteza.wms.request;

/**
 * In-place stream cipher: setKey first, then encrypt transforms count bytes from offset; the same
 * call also decrypts incoming data.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] keyBytes, int keyOffset, int keyLength);

	public void encrypt(byte[] buffer, int offset, int count);
}
