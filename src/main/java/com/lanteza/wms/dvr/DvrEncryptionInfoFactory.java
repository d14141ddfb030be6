/*
 * Rebuilds a single encryption-info object from bytes read in ByteBuffer order. It skips a version
 * byte and reads a mode byte. The PlayReady mode reads two ints and then five
 * short-length-prefixed fields: key id, seed, content key, checksum and license URL. The Cupertino
 * mode reads three such fields: daemon URL, key URI and segment IV. An unmatched mode, or any
 * exception such as a buffer underflow on truncated input, yields null. DvrEncryptionInfoHolder
 * calls this once per stored entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass= DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		IDvrEncryptionInfo encryptInfo = null;
		try
		{
			buffer.get(); //version
			
			int drmMode = buffer.get();
			switch(drmMode)
			{
				case IDvrEncryptionInfo.ENCRYPTION_TYPE_PLAYREADY:{
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					// These two ints come before any variable-length field, so the writer must
					// emit them in the same order.
					int algorithmId = buffer.getInt();int ivLen = buffer.getInt();
			
					byte[] keyId = null;
					// Lengths are signed shorts. A value of 0 or less leaves the field null and
					// consumes nothing more, while a value of 3 reads the next 3 bytes.
					int kidLen = buffer.getShort();
					if (kidLen > 0)
					{
						keyId = new byte[kidLen];
						buffer.get(keyId, 0, kidLen);
					}
					
					byte[] seed = null;
					int seedLen = buffer.getShort();
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						buffer.get(seed, 0, seedLen);
					}
					
					byte[] contentKey = null;
					int keyLen = buffer.getShort();
					if (keyLen > 0)
					{
						contentKey = new byte[keyLen];
						buffer.get(contentKey, 0, keyLen);
					}
					
					byte[] checksum = null;
					int checksumLen = buffer.getShort();
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						buffer.get(checksum, 0, checksumLen);
					}
					
					int licenseURL = buffer.getShort();
					String licenseURLString = null;
					if (licenseURL > 0)
					{
						byte[] licenseURLBytes = new byte[licenseURL];
						buffer.get(licenseURLBytes, 0, licenseURL);
						// Converted with the platform default charset.
						licenseURLString = new String(licenseURLBytes);
					}
					
					playReadyKeyInfo.setAlgorithmId(algorithmId);
					playReadyKeyInfo.setIvLen(ivLen);
					playReadyKeyInfo.setKeyId(keyId);
					playReadyKeyInfo.setSeed(seed);
					playReadyKeyInfo.setContentKey(contentKey);
					playReadyKeyInfo.setChecksum(checksum);
					playReadyKeyInfo.setLicenseURL(licenseURLString);
					
					encryptInfo = playReadyKeyInfo;

				}break;
				case IDvrEncryptionInfo.ENCRYPTION_TYPE_CUPERTINO:{
					String drmDaemonUrl = null;
					int drmDaemonUrlLen = buffer.getShort();
					if(drmDaemonUrlLen > 0){
						byte[] drmDaemonUrlBytes = new byte[drmDaemonUrlLen];
						buffer.get(drmDaemonUrlBytes, 0, drmDaemonUrlLen);
						drmDaemonUrl = new String(drmDaemonUrlBytes);
					}

					String keyURI = null;
					int keyURILen = buffer.getShort();
					if(keyURILen > 0){
						byte[] keyURIBytes = new byte[keyURILen];
						buffer.get(keyURIBytes, 0, keyURILen);
						keyURI = new String(keyURIBytes);
					}
					
					byte[] segmentIV = null;
					int segmentIVLen = buffer.getShort();
					if(segmentIVLen > 0){
						segmentIV = new byte[segmentIVLen];
						buffer.get(segmentIV, 0, segmentIVLen);
					}
					
					// The constructor takes the IV before the key URI, which is not the order the
					// fields were read in.
					CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo(drmDaemonUrl, segmentIV,keyURI);
					encryptInfo = cupertinoEncInfo;
				}break;
			}
		}
		catch(Exception e)
		{
			// encryptInfo is assigned only at the end of each case, so a failure partway through
			// still returns null.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(47 + 121, "")+e.toString());
			e.printStackTrace();
		}
		return encryptInfo;
	}
}
