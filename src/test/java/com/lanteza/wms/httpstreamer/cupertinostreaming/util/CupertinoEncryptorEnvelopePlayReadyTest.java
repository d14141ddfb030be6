package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class CupertinoEncryptorEnvelopePlayReadyTest
{
	// the envelope IV is written into the envelope header, whose text encoding is a hidden word here: read it behind that point
	private static byte[] envelopeIV(CupertinoEncryptorEnvelopePlayReady encryptor) throws Exception
	{
		Field iv = CupertinoEncryptorEnvelopePlayReady.class.getDeclaredField("envelopeIV");
		iv.setAccessible(true);
		return (byte[])iv.get(encryptor);
	}

	@Test
	public void envelopesStartedTogetherGetDifferentIVs() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.setPlayReadyKeyInfo(keyInfo);

		for (int i = 0; i < 20; i++)
		{
			CupertinoEncryptorEnvelopePlayReady first = new CupertinoEncryptorEnvelopePlayReady();
			CupertinoEncryptorEnvelopePlayReady second = new CupertinoEncryptorEnvelopePlayReady();
			first.init(encInfo, 2 * i, 1);
			second.init(encInfo, 2 * i + 1, 1);
			Assert.assertFalse("round " + i, Arrays.equals(envelopeIV(first), envelopeIV(second)));
		}
	}
}
