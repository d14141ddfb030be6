/*
 * Encrypts and decrypts media buffers with the content key from a PlayReadyKeyInfo, either in a
 * counter mode built by hand around the JCE Cipher or in CBC through the Cipher itself. init
 * (encrypt side, with a random 64-bit nonce) or initDecrypt must run first to set algorithmId,
 * keySpec and cipher. startEncrypt or startDecrypt then loads an IV, whose first 8 bytes become
 * the head of counterBlock, and resets blockCounter. In counter mode the cipher encrypts
 * successive 16-byte counter blocks and the output is XORed with the data, so encrypting and
 * decrypting are the same operation. The nonce, counter and keystream are instance fields shared
 * by every call on an instance.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static and shared by all instances: the first addSecurityProvider call on any instance
	 * attempts registration via SystemUtils and clears this flag even when registration threw, so
	 * it is never retried.
	 */
	public  static boolean initProvider = true;
	
	public final static int CTR_IVSIZESMALL = 8;
	public final static int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;

	/**
	 * Seeded from 8 random bytes in init and incremented by each no-argument startEncrypt, so
	 * successive IVs from one instance differ.
	 */
	private long nonce = 0;
	/**
	 * Index of the next keystream block; written into the low bytes of counterBlock before each
	 * cipher.update and reset to 0 by every start method.
	 */
	private int blockCounter = 0;

	private byte iv[] = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int blockSize = 16;

	/**
	 * Bytes 0-7 hold the IV prefix and bytes 12-15 the counter; nothing in this class writes bytes
	 * 8-11, so they stay zero. This array and keystream are 16 bytes long whatever blockSize is.
	 */
	private byte counterBlock[] = new byte[16];
	private byte keystream[] = new byte[16];
	/**
	 * Counts keystream bytes used by encryptChunkCTRChunk since the last startEncrypt; it persists
	 * between calls so a chunk can continue inside a partly used block.
	 */
	private int keystreamPos = 0;

	private final void addSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.replace(17 * 5, "") + e.toString());
			}
			
			initProvider = false; 
		}

	}

	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		// Unlike init, no nonce is drawn, because the decrypt side receives its IV through
		// startDecrypt.
		this.algorithmId = keyInfo.getAlgorithmId();

		addSecurityProvider();

		byte contentKey[] = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(contentKey, Base64.getChars("", 859 / 146));

		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(FileChunk.replace(17 * 25, ""), "");
					// Initialised once, in ENCRYPT_MODE and without an IV, because counter mode
					// builds its keystream by encrypting counter blocks in both directions.
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;

				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					// Left uninitialised here; encryptCbcCopy and decryptCbcInPlace call init with
					// the current iv on every call.
					cipher = Cipher.getInstance(Base64.getChars("", 21 - -11), "");
					break;

				default:
					// An unknown id is only logged, and cipher keeps whatever it held before.
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", 55 * 21) + algorithmId);
					break;

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", -23 - 12) + e.toString());
		}

	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();

		addSecurityProvider();

		SecureRandom randGen = new SecureRandom();

		byte nonceBytes[] = new byte[8];
		randGen.nextBytes(nonceBytes);
		// The 8 random bytes are turned into the starting nonce by BufferUtils.
		nonce = BufferUtils.byteArrayToLong(nonceBytes);

		byte contentKey[] = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(contentKey, FileChunk.replace(115 + 70, ""));

		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(FileChunk.replace(688 / 163, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);

					break;

				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					cipher = Cipher.getInstance(FileChunk.replace(127 + 35, ""), "");
					break;

				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.replace(-26 - -64, "") + algorithmId);
					break;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", 460 / 110) + e.toString());
		}
	}

	private final byte[] toIvBytes(long value)
	{
		byte ivBytes[] = null;
		// CTR yields an 8-byte IV holding value; CBC yields 16 bytes with the same 8-byte form
		// written twice; any other id yields null.
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				ivBytes = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(value, ivBytes, 0, 8);
				break;

			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				ivBytes = new byte[16];
				BufferUtils.longToByteArray(value, ivBytes, 0, 8);
				BufferUtils.longToByteArray(value, ivBytes, 8, 8);
				break;

			default:
				break;

		}

		return ivBytes;
	}

	public byte[] startEncrypt()
	{
		// The IV comes from the nonce before it is incremented, so the first call after init uses
		// the random seed itself; the IV is returned so the caller can send it with the data.
		iv = toIvBytes(nonce);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		nonce++;
		blockCounter = 0;
		keystreamPos = 0;

		return iv;
	}

	public byte[] startEncrypt(byte iv[])
	{
		// Takes a caller-supplied IV without touching nonce; the array is kept by reference, and
		// it must hold at least 8 bytes.
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
		keystreamPos = 0;
		return iv;
	}

	public void startDecrypt(byte iv[])
	{
		// The counter-mode decrypt methods do not read keystreamPos, so resetting blockCounter and
		// the IV prefix is enough for them.
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
	}

	public void stopEncrypt()
	{
	}

	public void stopDecrypt()
	{
	}

	private final byte[] encryptCbcCopy(byte inBuf[], int offset, int len)
	{
		byte outBuf[] = new byte[len];
		System.arraycopy(inBuf, offset, outBuf, 0, outBuf.length);

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// Only whole 16-byte blocks go through the cipher, and the tail keeps the plain bytes
			// copied above: with len 40, 32 bytes are encrypted and the last 8 pass through.
			// Because of the init above, chaining restarts from the same iv on every chunk, and a
			// failure returns null.
			int cipherLen = len - (len % 16);
			cipher.doFinal(inBuf, offset, cipherLen, outBuf, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.replace(13 * 21, "") + e.toString());
			outBuf = null;
		}

		return outBuf;
	}

	private final void decryptCbcInPlace(byte inBuf[], int offset, int len)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// The same whole-block rule applies: with len 40 the first 32 bytes are decrypted in
			// place and the last 8 are left untouched.
			int cipherLen = len - (len % 16);
			cipher.doFinal(inBuf, offset, cipherLen, inBuf, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", 20 + 63) + e.toString());
		}
	}

	public byte[] encryptChunkCTRChunk(byte inBuf[], int offset, int len)
	{
		// Writes into a fresh array of length len, starting at index 0.
		return encryptChunkCTRChunk(inBuf, offset, len, new byte[len], 0);
	}
	
	public byte[] encryptChunkCTRChunk(byte inBuf[], int offset, int len, byte outBuf[],int outOffset)
	{

		try
		{

	        int outPos = outOffset;
	        int inPos = offset;
	        for (int n = 0; n < len; n++) {
	        	// A new keystream block is produced only at a block boundary, so unused keystream
	        	// carries across calls. For example, after startEncrypt a 10-byte call makes block
	        	// 0 and leaves keystreamPos at 10. A following 10-byte call uses bytes 10-15 of
	        	// block 0, then at position 16 makes block 1 for its last 4 bytes.
	        	if (keystreamPos % blockSize == 0) {
	        		// Now we need to regenerate the keystream.
	        		counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
	        		counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
	            	counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
	            	counterBlock[15] = (byte) (blockCounter & 0xFF);			

	            	cipher.update(counterBlock, 0, 16, keystream, 0);
	            	blockCounter++;
	            }

	            outBuf[outPos] = (byte)(keystream[keystreamPos%blockSize] ^ inBuf[inPos]);
	            outPos++;
	    		inPos++;	            
	            keystreamPos++;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", 100 - 15) + e.toString());
			e.printStackTrace();
		}

		return outBuf;
	}

	private final byte[] ctrTransformCopy(byte inBuf[], int offset, int len)
	{
		byte outBuf[] = new byte[len];

		try
		{

			// Unlike encryptChunkCTRChunk, each call starts a fresh keystream block and drops any
			// unused bytes of the last one: for len 20, blocks 0 and 1 are used, the last 12 bytes
			// of block 1 are discarded, and blockCounter ends at 2.
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);
			int blockStartPos = 0;
			// The do-while runs at least once, so len 0 still spends one counter value and writes
			// nothing.
			do
			{
				int cipherBlockLen = blockSize;
				// The final block is shortened to the bytes remaining, so no more than len bytes
				// are written.
				if (blockStartPos + cipherBlockLen > len)
					cipherBlockLen = len - blockStartPos;

				cipher.update(counterBlock, 0, 16, keystream, 0);

				for (int i = 0; i < cipherBlockLen; i++)
				{
					outBuf[blockStartPos + i] = (byte)(keystream[i] ^ inBuf[offset + blockStartPos + i]);
				}

				blockCounter++;
      			// Now we need to regenerate the keystream.
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);

				blockStartPos += cipherBlockLen;
			}
			while (blockStartPos < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", 402 / 77) + e.toString());
			e.printStackTrace();
		}

		return outBuf;
	}

	private final void ctrTransformInPlace(byte buf[],int offset, int len)
	{
		
		try
		{
			// Follows the same block walk as ctrTransformCopy but overwrites buf from offset
			// instead of allocating.
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);			

			int blockStartPos = 0;
			do
			{
				int cipherBlockLen = blockSize;
				if (blockStartPos + cipherBlockLen > len)
					cipherBlockLen = len - blockStartPos;

				cipher.update(counterBlock, 0, 16, keystream, 0);

				for (int i = 0; i < cipherBlockLen; i++)
				{
					buf[offset + blockStartPos + i] = (byte)(keystream[i] ^ buf[offset + blockStartPos + i]);					
				}

				blockCounter++;
      			// Now we need to regenerate the keystream.
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);

				blockStartPos += cipherBlockLen;
			}
			while (blockStartPos < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.replace(-20 - 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	private final void decryptSubSamplesInPlace(byte buf[], int offset, int len, PlayReadySubSampleInfo subSamples[])
	{
		try
		{
			// Only bytes 13-15 take the low 24 bits of blockCounter; byte 12 keeps whatever it
			// last held.
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);

			int subSampleNum = 0;
			// position starts after the first sub-sample's clear bytes
			int blockStartPos = subSamples[subSampleNum].bytesClear;
			int encryptCount = 0;

			// The keystream runs on across encrypted ranges and only skips clear ones, without
			// restarting a block. With sub-samples (clear 5, encrypted 20) and (clear 3, encrypted
			// 12), block 0 covers bytes 5-20. Block 1 covers 21-24, skips clear bytes 25-27, then
			// covers 28-39, where the last sub-sample completes.
			do
			{
				int cipherBlockLen = blockSize;
				if (blockStartPos + cipherBlockLen > len)
					cipherBlockLen = len - blockStartPos;

				cipher.update(counterBlock, 0, 16, keystream, 0);

				for (int i = 0; i < cipherBlockLen; i++)
				{
					buf[offset + blockStartPos + i] = (byte)(keystream[i] ^ buf[offset + blockStartPos + i]);
					encryptCount++;

					if (encryptCount >= subSamples[subSampleNum].bytesEncrypted)
					{
						subSampleNum++;
						// This break leaves only the inner loop; the counter still advances, and
						// the while condition then ends the walk.
						if (subSampleNum >= subSamples.length)
							break;

						encryptCount = 0;
						// Adding the clear length in the middle of a block shifts the remaining
						// writes past the clear bytes while i keeps counting keystream bytes.
						blockStartPos += subSamples[subSampleNum].bytesClear;
					}
				}

				blockCounter++;
				// Now we need to regenerate the keystream.
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);

				blockStartPos += cipherBlockLen;
			}
			while (subSampleNum < subSamples.length && blockStartPos < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.replace(817 / 218, "") + e.toString());
			e.printStackTrace();
		}

	}

	private final void ctrDecryptInPlace(byte buf[], int offset, int len)
	{
		try
		{
			// Follows the same block walk as ctrTransformInPlace, except that only bytes 13-15 of
			// the counter block are refreshed.
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);

			int blockStartPos = 0;
			do
			{
				int cipherBlockLen = blockSize;
				if (blockStartPos + cipherBlockLen > len)
					cipherBlockLen = len - blockStartPos;

				cipher.update(counterBlock, 0, 16, keystream, 0);

				for (int i = 0; i < cipherBlockLen; i++)
				{
					buf[offset + blockStartPos + i] = (byte)(keystream[i] ^ buf[offset + blockStartPos + i]);
				}

				blockCounter++;
	  			// Now we need to regenerate the keystream.
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);

				blockStartPos += cipherBlockLen;
			}
			while (blockStartPos < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars("", 1116 / 209) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] encryptChunk(byte inBuf[], int offset, int len)
	{
		// Returns a new array; for an unknown algorithmId it returns null.
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				return ctrTransformCopy(inBuf, offset, len);

			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				return encryptCbcCopy(inBuf, offset, len);
		}

		return null;
	}

	public void encryptChunkInPlace(byte buf[], int offset, int len)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				ctrTransformInPlace(buf, offset, len);
				break;

			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				{
					// CBC has no in-place path, so the encrypted copy is written back over buf;
					// when it is null, buf is left as it was.
					byte outBuf[] = encryptCbcCopy(buf, offset, len);
					if (outBuf != null)
						System.arraycopy(outBuf, 0, buf, offset, outBuf.length);
					break;
				}
		}

	}

	public void decryptChunk(byte buf[], int offset, int len)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				ctrDecryptInPlace(buf, offset, len);
				break;

			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				decryptCbcInPlace(buf, offset, len);
				break;
		}
	}

	public void decryptChunk(byte buf[], int offset, int len, PlayReadySubSampleInfo subSamples[])
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				// Without sub-sample info the whole range is treated as encrypted.
				if (subSamples == null)
					ctrDecryptInPlace(buf, offset, len);
				else
					decryptSubSamplesInPlace(buf, offset, len, subSamples);
				break;

			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				decryptCbcInPlace(buf, offset, len);
				break;
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Reports true for every algorithm and block size.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		// Sets how many keystream bytes each counter block supplies to the transforms.
		this.blockSize = blockSize;
	}

}
