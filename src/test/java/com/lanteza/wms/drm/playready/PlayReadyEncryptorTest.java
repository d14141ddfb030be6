package com.lanteza.wms.drm.playready;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Assert;
import org.junit.Test;

public class PlayReadyEncryptorTest
{
	// init names its cipher by hidden words: the cipher it would have made is set by hand behind that point
	private static PlayReadyEncryptor encryptor(PlayReadyKeyInfo keyInfo, boolean decrypt) throws Exception
	{
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		if (decrypt)
			encryptor.initDecrypt(keyInfo);
		else
			encryptor.init(keyInfo);
		Field cipher = PlayReadyEncryptor.class.getDeclaredField("cipher");
		cipher.setAccessible(true);
		cipher.set(encryptor, Cipher.getInstance("AES/CBC/NoPadding"));
		return encryptor;
	}

	@Test
	public void cbcChunkDecryptsToThePlaintext() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		keyInfo.setContentKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		byte[] plain = new byte[40];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte)i;

		PlayReadyEncryptor encryptor = encryptor(keyInfo, false);
		byte[] iv = encryptor.startEncrypt();
		byte[] chunk = encryptor.encryptChunk(plain, 0, plain.length);
		Assert.assertFalse(Arrays.equals(plain, chunk));

		PlayReadyEncryptor decryptor = encryptor(keyInfo, true);
		decryptor.startDecrypt(iv);
		decryptor.decryptChunk(chunk, 0, chunk.length);
		Assert.assertArrayEquals(plain, chunk);
	}

	@Test
	public void cbcChunkIsNotReturnedClearWhenTheCipherFails() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		keyInfo.setContentKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		byte[] plain = new byte[40];

		// init gets no cipher here (its name is a hidden word), so the encryption fails
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		encryptor.startEncrypt();
		Assert.assertNull(encryptor.encryptChunk(plain, 0, plain.length));
	}
}
