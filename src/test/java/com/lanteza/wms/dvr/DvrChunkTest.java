package com.lanteza.wms.dvr;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import org.junit.Assert;
import org.junit.Test;

public class DvrChunkTest
{
	private static DvrChunk chunk()
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		// The packet start 61000 ms is also given at 90 kHz: 61000 × 90 = 5490000.
		chunk.setUtcStart(1500000004000L);
		chunk.setPacketStart(61000);
		chunk.setPacketStart90(61000 * 90);
		chunk.setBitrate(800000);
		chunk.setMediaInfoVideo(DvrTestEnv.videoInfo(640));
		chunk.setMediaInfoAudio(DvrTestEnv.audioInfo());

		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setAlgorithmId(1);
		key.setKeyId(new byte[16]);
		key.setContentKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		key.setLicenseURL("http://localhost/license");
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		encrypts.addEncryption(key);
		chunk.setEncrypts(encrypts);
		// 11 bytes in all; index 10 holds 3, which the deep copy test checks.
		chunk.setBytes(new byte[] {0, 0, 0, 8, 'm', 'd', 'a', 't', 1, 2, 3});
		return chunk;
	}

	@Test
	public void aSerializedChunkIsRestoredWithItsBytesMediaInfoAndEncryption()
	{
		DvrChunk chunk = chunk();
		// serialize(false) includes the bytes. Matching a re-serialization of the restored chunk
		// byte for byte checks every field at once.
		byte[] data = chunk.serialize(false);

		DvrChunk restored = new DvrChunk();
		restored.deserialize(data);
		Assert.assertArrayEquals(chunk.getBytes(), restored.getBytes());
		Assert.assertTrue(chunk.getMediaInfoVideo().equals(restored.getMediaInfoVideo()));
		Assert.assertTrue(chunk.getMediaInfoAudio().equals(restored.getMediaInfoAudio()));
		// times, bitrate and the encryption key come back too
		Assert.assertArrayEquals(data, restored.serialize(false));
	}

	@Test
	public void aChunkSerializedWithoutBytesKeepsEverythingElse()
	{
		DvrChunk chunk = chunk();
		// serialize(true) leaves the bytes out, so the data is shorter and the restored chunk has
		// null bytes.
		byte[] data = chunk.serialize(true);
		Assert.assertTrue(data.length < chunk.serialize(false).length);

		DvrChunk restored = new DvrChunk();
		restored.deserialize(data);
		Assert.assertNull(restored.getBytes());
		Assert.assertEquals(640, restored.getMediaInfoVideo().getVideoWidth());
		// Once the bytes are put back, the chunk serializes exactly as the full one did.
		restored.setBytes(chunk.getBytes());
		Assert.assertArrayEquals(chunk.serialize(false), restored.serialize(false));

		// a chunk without media info or encryption round trips as such
		DvrChunk bare = new DvrChunk();
		bare.setDvrStart(10);
		DvrChunk bareRestored = new DvrChunk();
		bareRestored.deserialize(bare.serialize(false));
		Assert.assertNull(bareRestored.getMediaInfoVideo());
		Assert.assertNull(bareRestored.getMediaInfoAudio());
		Assert.assertArrayEquals(bare.serialize(false), bareRestored.serialize(false));
	}

	@Test
	public void aDeepCopyIsIndependentOfItsSource()
	{
		DvrChunk chunk = chunk();
		DvrChunk copy = new DvrChunk();
		// The deep copy must not share the byte array or the media info: changing the source
		// afterwards leaves the copy's serialization as it was.
		copy.deepCopy(chunk);
		byte[] before = chunk.serialize(false);
		Assert.assertArrayEquals(before, copy.serialize(false));
		Assert.assertNotSame(chunk.getBytes(), copy.getBytes());
		Assert.assertNotSame(chunk.getMediaInfoVideo(), copy.getMediaInfoVideo());

		chunk.getBytes()[10] = 99;
		chunk.getMediaInfoVideo().setVideoWidth(1920);
		chunk.setDuration(1);
		Assert.assertEquals(3, copy.getBytes()[10]);
		Assert.assertEquals(640, copy.getMediaInfoVideo().getVideoWidth());
		Assert.assertArrayEquals(before, copy.serialize(false));
	}
}
