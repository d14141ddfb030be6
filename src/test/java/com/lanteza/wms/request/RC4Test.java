package com.lanteza.wms.request;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Assert;
import org.junit.Test;

public class RC4Test
{
	private static byte[] bytes(int... values)
	{
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte)values[i];
		return out;
	}

	@Test
	public void keystreamOfRfc6229()
	{
		// 40-bit key 0x0102030405, keystream bytes 0-31
		RC4 rc4 = new RC4();
		// The key is bytes 1 to 5 of the array. The leading 0xff must be skipped, or the keystream
		// differs.
		rc4.setKey(bytes(0xff, 1, 2, 3, 4, 5), 1, 5);
		// Encrypting zeros leaves the bare keystream, since each byte is XORed with 0.
		byte[] data = new byte[32];
		rc4.encrypt(data, 0, 32);
		Assert.assertArrayEquals(bytes(0xb2, 0x39, 0x63, 0x05, 0xf0, 0x3d, 0xc0, 0x27, 0xcc, 0xc3, 0x52, 0x4a, 0x0a, 0x11, 0x18, 0xa8,
			0x69, 0x82, 0x94, 0x4f, 0x18, 0xfc, 0x82, 0xd5, 0x89, 0xc4, 0x03, 0xa4, 0x7a, 0x0d, 0x09, 0x19), data);
	}

	@Test
	public void highKeyBytesAndSplitCallsMatchTheJdkCipher() throws Exception
	{
		// Key bytes at or above 0x80 only match the JDK if the key schedule reads them as 0 to
		// 255.
		byte[] key = bytes(0x83, 0x32, 0x22, 0x77, 0x2a, 0xff, 0x80, 0x90, 0xa0, 0xb0, 0xc0, 0xd0, 0xe0, 0xf0, 0xfe, 0x81);
		byte[] plain = new byte[1000];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte)(i * 7);
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		byte[] expected = cipher.doFinal(plain);

		IRTMPEncrypt rc4 = new RC4();
		rc4.setKey(key, 0, key.length);
		byte[] data = Arrays.copyOf(plain, plain.length);
		// The calls split at 1 and 601. Cipher state must carry over between calls to match one
		// doFinal over all 1000 bytes.
		rc4.encrypt(data, 0, 1);
		rc4.encrypt(data, 1, 600);
		rc4.encrypt(data, 601, 399);
		Assert.assertArrayEquals(expected, data);

		// the same key stream decrypts
		IRTMPEncrypt back = new RC4();
		// A fresh instance with the same key XORs the same keystream off again.
		back.setKey(key, 0, key.length);
		back.encrypt(data, 0, data.length);
		Assert.assertArrayEquals(plain, data);
	}
}
