package com.lanteza.wms.plugin.security.encryption;

public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	/**
	 * XXTEA decryption of a hex string over little-endian 32-bit words; rounds are 6 + 52/n, so 2
	 * words give 32 rounds.
	 */
	public static String decrypt(String src, String key)
	{
		int[] v = toInts(hexToBytes(src), 0);
		// Only the first 16 key characters are used; toInts pads a shorter key with zero words up
		// to 4.
		int[] k = toInts(key.substring(0, Math.min(16, key.length())).getBytes(), 4);
		int n = v.length;
		// Empty input returns here, before 52 / n could divide by zero.
		if (n == 0)
			return "";
		int y = v[0];
		int z;
		int sum = (6 + 52 / n) * DELTA;
		while (sum != 0)
		{
			int e = (sum >>> 2) & 3;
			int p;
			for (p = n - 1; p > 0; p--)
			{
				z = v[p - 1];
				y = v[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
			}
			z = v[n - 1];
			y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
			sum -= DELTA;
		}
		StringBuilder out = new StringBuilder();
		// Output stops at the first zero byte, so zero padding is dropped; each remaining byte
		// becomes one char.
		for (int i = 0; i < n * 4; i++)
		{
			int c = (v[i / 4] >>> ((i % 4) * 8)) & 0xff;
			if (c == 0)
				break;
			out.append((char)c);
		}
		return out.toString();
	}

	private static byte[] hexToBytes(String hex)
	{
		// An odd trailing hex digit is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return data;
	}

	private static int[] toInts(byte[] data, int minLength)
	{
		int[] ints = new int[Math.max(minLength, (data.length + 3) / 4)];
		for (int i = 0; i < data.length; i++)
			ints[i / 4] |= (data[i] & 0xff) << ((i % 4) * 8);
		return ints;
	}
}
