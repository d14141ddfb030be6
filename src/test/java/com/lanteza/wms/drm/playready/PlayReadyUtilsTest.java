package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

/**
 * PlayReady protection of a fragment's samples: each sample encrypted, its IV and clear/encrypted sub-sample
 * sizes collected into the sample data of the fragment's sample encryption box. The encryptor's cipher and key
 * algorithm names are hidden strings (it gets no cipher), so the encryptor here XORs in its place.
 */
public class PlayReadyUtilsTest
{
	/**
	 * startEncrypt gives 8-byte IVs ending in a running count, 1, 2, .... encryptChunk XORs each
	 * byte with 0x5A into a new array, so XORing again shows which bytes were encrypted.
	 */
	static class XorEncryptor extends PlayReadyEncryptor
	{
		int started = 0;

		@Override
		public byte[] startEncrypt()
		{
			started++;
			return new byte[] {0, 0, 0, 0, 0, 0, 0, (byte)started};
		}

		@Override
		public byte[] encryptChunk(byte[] buffer, int offset, int len)
		{
			byte[] out = new byte[len];
			for (int i = 0; i < len; i++)
				out[i] = (byte)(buffer[offset + i] ^ 0x5A);
			return out;
		}
	}

	private static byte[] bytes(PlayReadyEncryptionResult result)
	{
		return result.getFragments().toByteArray();
	}

	/**
	 * A NAL unit behind a 4-byte big-endian length. Only the low byte is set, so length must stay
	 * below 256. The bytes after the prefix are fill plus their position.
	 */
	private static byte[] nal(int length, int fill)
	{
		byte[] nal = new byte[4 + length];
		nal[3] = (byte)length;
		for (int i = 4; i < nal.length; i++)
			nal[i] = (byte)(fill + i);
		return nal;
	}

	@Test
	public void videoNalUnitsAreEncryptedPastTheirClearHeadInWholeBlocks()
	{
		// a sample of two NAL units behind a 3 byte prefix: 4+40 and 4+10 bytes
		ByteArrayOutputStream sample = new ByteArrayOutputStream();
		sample.write(new byte[] {9, 9, 9}, 0, 3);
		sample.write(nal(40, 1), 0, 44);
		sample.write(nal(10, 2), 0, 14);
		byte[] input = sample.toByteArray();

		XorEncryptor encryptor = new XorEncryptor();
		// The input is cloned so that input keeps the plaintext to compare against. The arguments
		// are offset 3, past the prefix, length 58 for the two units, and 5 bytes kept clear at
		// each unit's head.
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, input.clone(), 3, 58, 5);

		// 44 bytes, 5 clear: 39 to encrypt, cut to 32 (two blocks), so 12 clear; 14 bytes: 9 left, no whole block
		Assert.assertEquals(2, result.segments.size());
		Assert.assertEquals(12, result.segments.get(0).bytesClear);
		Assert.assertEquals(32, result.segments.get(0).bytesEncrypted);
		Assert.assertEquals(14, result.segments.get(1).bytesClear);
		Assert.assertEquals(0, result.segments.get(1).bytesEncrypted);

		byte[] output = bytes(result);
		Assert.assertEquals(58, output.length);
		// The output starts where the prefix ends, so output[i] matches input[3 + i]. Only bytes
		// 12 to 43 are XORed.
		for (int i = 0; i < 58; i++)
		{
			boolean encrypted = i >= 12 && i < 44;
			Assert.assertEquals("byte " + i, input[3 + i], encrypted ? (byte)(output[i] ^ 0x5A) : output[i]);
		}
	}

	@Test
	public void theSampleDataCollectsEachSamplesIvAndSubSamples()
	{
		XorEncryptor encryptor = new XorEncryptor();
		byte[] first = nal(40, 1);
		byte[] second = nal(20, 3);
		PlayReadySampleData sampleData = new PlayReadySampleData();
		// First sample: 44 bytes with 5 clear leaves 39, cut to 32, so 12 clear. Second: 24 bytes
		// with 5 clear leaves 19, cut to 16, so 8 clear. These give the 12/32 and 8/16 below, with
		// IVs 1 and 2.
		sampleData.add(PlayReadyUtils.encryptVideo(encryptor, first, 0, first.length, 5));
		sampleData.add(PlayReadyUtils.encryptVideo(encryptor, second, 0, second.length, 5));
		Assert.assertEquals(2, sampleData.getCount());
		// Added samples count towards getSize only once flush has written them.
		Assert.assertEquals(0, sampleData.getSize());
		sampleData.flush();

		Assert.assertTrue(sampleData.isSubSamples());
		// per sample: 8 byte IV, 2 byte sub-sample count, 2+4 bytes per sub-sample
		byte[] expected = {
			0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 12, 0, 0, 0, 32,
			0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 8, 0, 0, 0, 16};
		Assert.assertEquals(expected.length, sampleData.getSize());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		for (PacketFragment fragment : sampleData.getFragments())
			written.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		Assert.assertArrayEquals(expected, written.toByteArray());

		// a flush with nothing new adds nothing
		sampleData.flush();
		Assert.assertEquals(1, sampleData.getFragments().size());
		Assert.assertEquals(expected.length, sampleData.getSize());
	}

	@Test
	public void audioSamplesAreEncryptedWholeAndCarryOnlyAnIv()
	{
		XorEncryptor encryptor = new XorEncryptor();
		byte[] frame = {0x21, 0x10, 0x05, 0x7F, 0x00, 0x11};
		// Audio is encrypted whole, from offset 1 for 4 bytes, with no clear part.
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor, frame, 1, 4);
		byte[] output = bytes(result);
		Assert.assertEquals(4, output.length);
		for (int i = 0; i < 4; i++)
			Assert.assertEquals(frame[1 + i], (byte)(output[i] ^ 0x5A));

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.add(PlayReadyUtils.encryptAudio(encryptor, frame, 0, 6));
		sampleData.flush();
		Assert.assertFalse(sampleData.isSubSamples());
		Assert.assertEquals(2, sampleData.getCount());
		// Without sub-samples each sample writes only its 8-byte IV: 2 × 8 = 16.
		Assert.assertEquals(16, sampleData.getSize());
		Assert.assertNull(sampleData.getKeyId());
	}
}
