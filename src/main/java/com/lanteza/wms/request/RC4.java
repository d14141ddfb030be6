package com.lanteza.wms.request;

/**
 * RC4 keeps its state across encrypt calls, so bytes must be passed in stream order and each byte
 * only once.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] s = new byte[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] keyBytes, int keyOffset, int keyLength)
	{
		for (int i = 0; i < 256; i++)
			s[i] = (byte)i;

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// keyLength must be above 0; signed key bytes give the same result as unsigned once
			// masked with 0xff.
			j += (s[i] & 0xff) + keyBytes[keyOffset + (i % keyLength)];
			j &= 0xff;
			byte b = s[j];
			s[j] = s[i];
			s[i] = b;
		}
	}

	public void encrypt(byte[] buffer, int offset, int count)
	{
		int cryptoTextLength = offset + count;
		while (offset < cryptoTextLength)
		{
			x += 1;
			x &= 0xff;
			// s[x] is signed, but masking with 0xff keeps y the same as with unsigned bytes.
			y += s[x];
			y &= 0xff;
			byte temp = s[x];
			s[x] = s[y];
			s[y] = temp;
			buffer[offset] = (byte)(buffer[offset] ^ s[(s[x] + s[y]) & 0xff]);
			offset++;
		}
	}
}
