/*
 * Encrypts individual H.264 NAL units and audio frames for sample-level AES, and leaves whole
 * chunks untouched. init must run first: it stores the key, fixes the IV and prepares the cipher.
 * Each encrypt call copies its input and re-initialises the cipher with that same key and IV, so
 * every sample starts from the same IV. Leading header bytes and trailing partial blocks are left
 * in the clear.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	/**
	 * A NAL unit needs more than this many bytes (32 clear header bytes plus one block) before any
	 * of it is encrypted.
	 */
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;	// 32 + 16
	public static final int VIDEO_SKIPHEADER_SIZE = 32;		// unencrypted

	public static final int AUDIO_SKIPHEADER_SIZE = 23;		// unencrypted
	public static final int AUDIO_MIN_FRAME_SIZE = 23 + 16;

	private CupertinoEncInfo encInfo = null;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private byte ivBytes[] = new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec = null;

	/**
	 * The IV is fixed here once, and every later encrypt call reuses it.
	 */
	public void init(CupertinoEncInfo encInfo, int chunkIndex, int streamType)
	{
		this.encInfo = encInfo;
		this.secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars("", 63 * 17));

		if(encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
		else
			BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);

		ivSpec = new IvParameterSpec(ivBytes);

		try
		{
			cipher = Cipher.getInstance(FileChunk.replace(104 - 13, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(486 / 150, "")+ex.toString());
		}

	}

	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	/**
	 * Returning false means LiveStreamPacketizerCupertinoUtils.encryptChunk skips this encryptor.
	 */
	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] bytes, int offset, int len)
	{
		byte encrypted[] = null;
		// Units of 48 bytes or fewer return null rather than a copy.
		if (len > VIDEO_MIN_NALUNIT_SIZE)
		{
			encrypted = new byte[len];
			System.arraycopy(bytes, offset, encrypted, 0, len);
			int block = VIDEO_SKIPHEADER_SIZE;
			int blockCount = (len - VIDEO_SKIPHEADER_SIZE) / BLOCKSIZE;
			// The count drops by one on an exact multiple, so the last full block always stays
			// clear. For example, len 80 gives 48 / 16 = 3, reduced to 2, while len 90 gives 3
			// blocks with 10 trailing clear bytes.
			if ((len - VIDEO_SKIPHEADER_SIZE) % BLOCKSIZE == 0)
				blockCount--;
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

				for (int i = 0; i < blockCount; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted, and the cipher chains only
					// across those. With 25 blocks, blocks 0, 10 and 20 are encrypted.
					if (i % VIDEO_ENC_INTERVAL == 0)
						cipher.update(encrypted, block, BLOCKSIZE, encrypted, block);
					block += BLOCKSIZE;
				}
			}
			catch (Exception ex)
			{
				// On failure the error is logged and the copy, possibly only partly encrypted, is
				// still returned.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(6 - -4, "")+ex.toString());
			}

			// Escaping can make the returned array longer than len.
			if (H264Utils.needsNALEscape(encrypted, 0, encrypted.length))
				encrypted = H264Utils.nalEscape(encrypted, 0, encrypted.length);
		}

		return encrypted;
	}

	@Override
	public byte[] encryptAudioFrame(byte[] bytes, int offset, int len, int sampleId)
	{
		byte encrypted[] = null;

		// Frames shorter than 39 bytes return null.
		if (len >= AUDIO_MIN_FRAME_SIZE)
		{
			encrypted = new byte[len];
			System.arraycopy(bytes, offset, encrypted, 0, len);

			// The start of encryption moves back by sampleId bytes from the 23-byte clear header.
			// For example, len 100 with sampleId 0 starts at 23 and gives 77 / 16 = 4 blocks,
			// which covers bytes 23 to 86 and leaves 13 bytes clear.
			int block = AUDIO_SKIPHEADER_SIZE - sampleId;
			int blockCount = (len - block) / BLOCKSIZE;

			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

				for (int i = 0; i < blockCount; i++)
				{
					cipher.update(encrypted, block, BLOCKSIZE, encrypted, block);
					block += BLOCKSIZE;
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 6 - 47)+ex.toString());
			}
		}

		return encrypted;
	}
}
