package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

/**
* Utility methods related to implementing encryption with PlayReady DRM
*/
public class PlayReadyUtils
{
	/**
	 * Get the display string for a PlayReady algorithm id
	 * @param algorithm PlayReady algorithm id
	 * @return the display string of the algorithm id
	 */
	public static String algorithmIdToString(int algorithm)
	{
		String algorithmStr = Base64.getChars("",90+36);
		switch(algorithm)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				algorithmStr=FileChunk.replace(274/64,"");
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				algorithmStr= Base64.getChars("",62-(-10));
				break;
		}
		
		return algorithmStr;
	}
	
	/**
	 * Parse PlayReady key information from an encryption key file (HTTPStreamerUtils.parseEncryptionKeyFile)
	 * @param pairs An encryption key file parsed into keyname/value pairs
	 * @param prefix the prefix for the elements of the key file
	 * @return playready key info resulting from the key file
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String,String> pairs, String prefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		String val=null;
		
		if((val=(pairs.get(prefix+FileChunk.replace(-63-46,"")))) != null)
		{
			byte[] keyId=HTTPStreamerUtils.keyFileStrToBytes((FileChunk.replace(73+110,""))+val.replace("",""));
			if(keyId!=null)
				keyInfo.setKeyId(keyId);
		}
		if((val=pairs.get(prefix+ Base64.getChars("",-5-40)))!=null)
		{
			keyInfo.setLicenseURL(val);
		}
		if((val=pairs.get(prefix+ Base64.getChars("",-9-(-18))))!=null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(val);
			if(contentKey != null)
				keyInfo.setContentKey(contentKey);
		}
		if((val=pairs.get(prefix+ Base64.getChars("",31*31)))!=null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(val);
			if(checksum != null)
				keyInfo.setChecksum(checksum);
		}
		if((val=pairs.get(prefix+FileChunk.replace(7-9,""))) != null) 
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(val);
			if(seed != null)	
				keyInfo.setSeed(seed);
		} 
		if((val=pairs.get(prefix+FileChunk.replace(-9-61,""))) != null) 
		{
			if (val.toLowerCase().indexOf(Base64.getChars("",57-(-43))) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (val.toLowerCase().indexOf(Base64.getChars("",-27-34)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}
		
		return keyInfo;
	}

	/**
	 * Parse PlayReady key information from an encryption key file
	 * @param keyFile An encryption key file
	 * @param prefix the prefix for the elements of the key file
	 * @return playready key info resulting from the key file
	 */
	public static PlayReadyKeyInfo parseKeyFile(java.io.File keyFile, String prefix)
	{
		Map<String,String> pairs = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		return parseKeyFile(pairs, prefix);
	}

	/**
	 * Perform PlayReady encryption on audio
	 * @param encryptor PlayReady encryptor 
	 * @param srcBuffer audio content to encrypt
	 * @param offset starting position to encrypt from
	 * @param length length of the content to encrypt
	 * @return encryption result with encrypted audio packet
	 */
	public static PlayReadyEncryptionResult encryptAudio (PlayReadyEncryptor encryptor, byte[] srcBuffer, int offset, int length)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		byte[] encryptedData = encryptor.encryptChunk(srcBuffer, offset, length);
		if(encryptedData != null)
			result.getFragments().addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Perform PlayReady encryption on audio.  It does this using in place encryption
	 * @param encryptor PlayReady encryptor 
	 * @param srcBuffer audio content to encrypt
	 * @param offset starting position to encrypt from
	 * @param length length of the content to encrypt
	 * @return encryption result
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace (PlayReadyEncryptor encryptor, byte[] srcBuffer, int offset, int length)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		encryptor.encryptChunkInPlace(srcBuffer, offset, length);
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Perform PlayReady encryption on video
	 * @param encryptor PlayReady encryptor 
	 * @param srcBuffer video content to encrypt
	 * @param offset starting position to encrypt from
	 * @param srcBufferLength length of the content to encrypt
	 * @param unencBytes the number of bytes to leave unencrypted
	 * @return encryption result with encrypted video packet and segments
	 */
	public static PlayReadyEncryptionResult encryptVideo (PlayReadyEncryptor encryptor, byte[] srcBuffer, int offset, int srcBufferLength, int unencBytes)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());

        int srcPos = 0;
        PacketFragmentList fragments = result.getFragments();
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		while (srcPos + 4 <= srcBufferLength)
        {
        	int nalSize = BufferUtils.byteArrayToInt(srcBuffer, offset+srcPos, 4);  //read 4 byte header to determine nal unit size
            if (nalSize <= 0 || srcPos + 4 + nalSize > srcBufferLength)
                break;
            
            int unencPart = unencBytes;
            if(unencPart > nalSize + 4)
            	unencPart = nalSize + 4;
            
            int encSize = nalSize + 4 - unencPart;

            int alignAdjust = 0; 
            if(isBlockAligned)
            	alignAdjust = encSize % blockSize;

            int encStart=unencPart+alignAdjust;
            encSize -= alignAdjust;              
            
            fragments.addPacketFragment(new PacketFragment(srcBuffer, offset+srcPos, encStart));
            if(encSize > 0)
            {
            	byte[] encryptedData = encryptor.encryptChunk(srcBuffer, offset+(srcPos+encStart), encSize);
        		if(encryptedData != null)
        		{
	                fragments.addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
        		}
            }
            
            result.addSegment(encStart, encSize);
			srcPos += 4 + nalSize;
			if(srcPos >= srcBufferLength)
				break;
        }
		
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Perform PlayReady encryption on video.  It does this using in place encryption
	 * @param encryptor PlayReady encryptor 
	 * @param srcBuffer video content to encrypt
	 * @param offset starting position to encrypt from
	 * @param srcBufferLength length of the content to encrypt
	 * @param unencBytes the number of bytes to leave unencrypted
	 * @return encryption result with encrypted video packet and segments
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace (PlayReadyEncryptor encryptor, byte[] srcBuffer, int offset, int srcBufferLength, int unencBytes)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());

        int srcPos = 0;
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		while (srcPos + 4 <= srcBufferLength)
        {
        	int nalSize = BufferUtils.byteArrayToInt(srcBuffer, offset+srcPos, 4);  //read 4 byte header to determine nal unit size
            if (nalSize <= 0 || srcPos + 4 + nalSize > srcBufferLength)
                break;
            
            int unencPart = unencBytes;
            if(unencPart > nalSize + 4)
            	unencPart = nalSize + 4;
            
            int encSize = nalSize + 4 - unencPart;

            int alignAdjust = 0; 
            if(isBlockAligned)
            	alignAdjust = encSize % blockSize;

            int encStart=unencPart+alignAdjust;
            encSize -= alignAdjust;              
            
        	if(encSize > 0)
        		encryptor.encryptChunkInPlace(srcBuffer, offset+(srcPos+encStart), encSize);
            
            result.addSegment(encStart, encSize);
			srcPos += 4 + nalSize;
			if(srcPos >= srcBufferLength)
				break;
        }
		
		encryptor.stopEncrypt();
		return result;
	}
	
}
