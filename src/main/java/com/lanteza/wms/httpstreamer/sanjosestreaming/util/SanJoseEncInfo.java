/*
 * Holds the key string, URL and key bytes for one encrypted stream, plus a repeater form of the
 * key bytes and an internal flag, all set through the constructor or setters. The two static
 * methods convert key bytes to and from that repeater form. Each hashes a repeater key string into
 * cipher key material, runs the cipher, and logs and returns null if any step fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	public final static int ENCKEYBITLENGTH = 128;
	/**
	 * Byte count of the key size: 128 bits / 8 = 16 bytes.
	 */
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * The constructor does not set this, so it stays null until setEncRepeaterBytes is called.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Encrypts keyBytes with a key derived from repeaterKey. It returns null when hashing, cipher
	 * setup or encryption throws, so callers must check the result.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] keyBytes,String repeaterKey)
	{		
		byte[] encRepeaterBytes = null;
		
		try
		{
			String keyString = repeaterKey+"" + Base64.getChars("", 887 / 134);	
			// The digest output is used unchanged as key material, so the digest length sets the
			// cipher key size; getBytes() uses the platform default charset, so machines with
			// different defaults can derive different keys.
			byte[] key = MessageDigest.getInstance(FileChunk.replace(89 + 6, "")).digest(keyString.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.replace(61 * 13, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.replace(171 / 57, ""));
			Cipher cipher = Cipher.getInstance(Base64.getChars("", 57 + 75));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encRepeaterBytes = cipher.doFinal(keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.replace(551 / 183, "")+e.toString());
		}
		
		return encRepeaterBytes;
	}
	
	/**
	 * Decrypts repeaterBytes with a key derived from repeaterKey, following the same steps as
	 * encryptionKeyToRepeaterKey but in decrypt mode. It returns null if anything throws,
	 * including doFinal rejecting the input.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterBytes,String repeaterKey)
	{
		byte[] encKeyBytes = null;
		
		try
		{
			String keyString = repeaterKey+""+FileChunk.replace(41 - -35, "");	
			byte[] key = MessageDigest.getInstance(FileChunk.replace(38 - -54, "")).digest(keyString.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.replace(46 - -44, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.replace(37 * 41, ""));
			Cipher cipher = Cipher.getInstance(Base64.getChars("", 90 + 69));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encKeyBytes = cipher.doFinal(repeaterBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.replace(1003 / 211, "")+e.toString());
		}
		
		return encKeyBytes;
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	

}
