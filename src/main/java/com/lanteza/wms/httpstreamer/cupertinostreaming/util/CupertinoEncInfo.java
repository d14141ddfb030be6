/*
 * Holds one stream's encryption settings: the method code, the key as a string and as raw bytes,
 * the key URL, key-format strings, an optional IV, repeater bytes, PlayReady key info and lazily
 * created properties. Static helpers sort method codes by how they are reported in playlists.
 * Other static helpers convert a key to and from a repeater form by AES-encrypting it under a
 * digest of a shared repeater key. Instances are compared field by field, deep-copied by clone,
 * and written to a versioned byte layout that holds only the key string, URL and key bytes. The
 * encryptor factory reads the method code to choose an encryptor, and the encryptors read the key,
 * IV and PlayReady info from here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
  /**
   * Inserted between the repeater key and a fixed suffix to build the digest input in both
   * repeater-key conversions, so both conversions must keep the same value.
   */
  public static final String KEYPARAMPREFIX = "";
  public static final String KEYPARAMPREFIX_PLAYREADY = "";

  /**
   * Codes stored in encMethod; the factory maps 1, 2, 100 and 101 to encryptors and returns null
   * for 0 or any other value.
   */
  public static final int METHOD_NONE = 0;
  public static final int METHOD_AES_128 = 1;
  public static final int METHOD_SAMPLE_AES = 2;
  public static final int METHOD_ENVELOPE_PLAYREADY = 100;
  public static final int METHOD_CHUNK_PLAYREADY = 101;
  
  /**
   * 128 bits gives ENCKEYBYTELENGTH = 16.
   */
  public static final int ENCKEYBITLENGTH = 128;
  public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
  
  public static final String HASH_ALGO = "";
  public static final String ENCRYPT_ALGO = "";
  
	/**
	 * Starts as METHOD_NONE; the three-argument constructor and setEncMethodIfNotSet switch it to
	 * METHOD_AES_128.
	 */
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When true, a random 16-byte IV is put in encIVBytes by the seven-argument constructor and by
	 * setEncIVRandom(true).
	 */
	private boolean encIVRandom = false; 
	
	/**
	 * Kept in step with encKeyBytes only by setEncKeyBytes, which stores its hex form; the
	 * constructors and setEncKey set the two independently.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Compared by equals and deep-copied by clone, but not written by serialize.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	private WMSProperties properties = null;
	
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
	  // AES-128, SAMPLE-AES and chunk PlayReady are reported; none and envelope PlayReady are not.
	  return encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY;
	}
	
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
	  return encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
	  return encMethod == METHOD_CHUNK_PLAYREADY;
	}
	
	/**
	 * Gives a display name per method; an unknown code keeps the default string assigned before
	 * the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
	  String str = FileChunk.replace(15 * 9, "");
	  
	  switch(encMethod)
	  {
      case METHOD_NONE:
        str = Base64.getChars("", 53 - -64);
        break;
      case METHOD_AES_128:
        str = FileChunk.replace(3 * 27, "");
        break;
      case METHOD_SAMPLE_AES:
        str = FileChunk.replace(1 + 112, "");
        break;
      case METHOD_ENVELOPE_PLAYREADY:
        str = Base64.getChars("", 189 / 36);
        break;
      case METHOD_CHUNK_PLAYREADY:
        str = Base64.getChars("", 33 * 3);
        break;
      default:
        break;
    }
	  
	  return str;
	}
	
	/**
	 * Creates an empty property set on first call, so it never returns null; clone copies
	 * properties only if they already exist.
	 */
	public WMSProperties getProperties() {
		if(properties == null)
		{
			properties = new WMSProperties();
		}
		return properties;
	}

	public CupertinoEncInfo()
	{
	  this.encKey = null;
	  this.encUrl = null;
	  this.encKeyBytes = null;
	}
	
	// defaults the encryption method to AES-128
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Generates the IV at once when encIVRandom is true; otherwise encIVBytes stays null.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
	    this.encMethod = encMethod;
	    this.encKey = encKey;
	    this.encUrl = encUrl;
	    this.encKeyBytes = encKeyBytes;
	    this.encKeyFormat = encKeyFormat;
	    this.encKeyFormatVersion = encKeyFormatVersion;
	    this.encIVRandom = encIVRandom;
	    
	    if (encIVRandom) 
	      generateRandomIV();
	}
	
	/**
	 * Replaces encIVBytes with a new 16-byte array filled from a Random seeded with the current
	 * time in milliseconds.
	 */
	private final void generateRandomIV()
	{
	  Random rand = new Random(System.currentTimeMillis());
	  this.encIVBytes = new byte[16]; // 16 bytes, the AES block size
	  rand.nextBytes(encIVBytes);
	}

	/**
	 * Null-tolerant equality: two nulls are equal, exactly one null is unequal, otherwise the
	 * first object's equals decides.
	 */
	static public boolean equals(Object o1, Object o2)
	{
		if(o1 == null && o2 == null)
			return true;
		if(o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}

	/**
	 * Compares every field except properties; byte arrays are compared by content and strings
	 * through StringUtils.equals.
	 */
	public boolean equals(Object newObj)
	{
		if (newObj == null || !(newObj instanceof CupertinoEncInfo))
		{
			return false;
		}
		
		CupertinoEncInfo newEncInfo = (CupertinoEncInfo)newObj;

		boolean isEqual = true;
		isEqual = isEqual && (encMethod == newEncInfo.encMethod);
		isEqual = isEqual && (this.internal == newEncInfo.internal);
		isEqual = isEqual && (StringUtils.equals(encKey, newEncInfo.encKey));
		isEqual = isEqual && (StringUtils.equals(encUrl, newEncInfo.encUrl));
		isEqual = isEqual && (StringUtils.equals(encKeyFormat, newEncInfo.encKeyFormat));
		isEqual = isEqual && (StringUtils.equals(encKeyFormatVersion, newEncInfo.encKeyFormatVersion));
		isEqual = isEqual && (encIVRandom == newEncInfo.encIVRandom);
		isEqual = isEqual && (Arrays.equals(encKeyBytes,newEncInfo.encKeyBytes));
		isEqual = isEqual && (Arrays.equals(encRepeaterBytes,newEncInfo.encRepeaterBytes));
		isEqual = isEqual && (Arrays.equals(encIVBytes, newEncInfo.encIVBytes));
		isEqual = isEqual && (PlayReadyKeyInfo.equals(playReadyKeyInfo, newEncInfo.playReadyKeyInfo));
			
		return isEqual;
	}

	/**
	 * Byte arrays and properties are copied so changes to the clone's buffers don't reach this
	 * object; strings are immutable and shared. If cloning the PlayReady key info throws, the
	 * exception is swallowed and the clone's playReadyKeyInfo stays null.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo clone = new CupertinoEncInfo();
		clone.encMethod = this.encMethod;
		clone.encKeyFormat = this.encKeyFormat;
		clone.encKeyFormatVersion = this.encKeyFormatVersion;
		clone.encIVRandom = this.encIVRandom;
		
		clone.encKey = this.encKey;
		clone.encUrl = this.encUrl;
		clone.internal = this.internal;
		
		try {
		  clone.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone() : null;
		}
		catch(Exception ex)
		{		  
		}
		
		if (this.encKeyBytes != null) {
			clone.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, clone.encKeyBytes, 0, clone.encKeyBytes.length);
		}

		if (this.encRepeaterBytes != null) {
			clone.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, clone.encRepeaterBytes, 0, clone.encRepeaterBytes.length);
		}

		if (this.encIVBytes != null) {
			clone.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, clone.encIVBytes, 0, clone.encIVBytes.length);
		}

		if (this.properties != null) {
			clone.properties = new WMSProperties();
			clone.properties.putAll(this.properties);
		}

		return clone;
	}
	
	/**
	 * For any non-PlayReady code, including METHOD_NONE, valid means key bytes and URL are both
	 * set; for the two PlayReady codes it needs key info that reports itself complete, so
	 * METHOD_CHUNK_PLAYREADY with null key info gives false.
	 */
	public boolean isValid()
	{
	  if (encMethod != METHOD_ENVELOPE_PLAYREADY && encMethod != METHOD_CHUNK_PLAYREADY)
	  {
	    return encKeyBytes != null && encUrl != null;
	  }
	  
	  if (playReadyKeyInfo != null)
	  {
	    return playReadyKeyInfo.isComplete();
	  }
	  
	  return false;
	}
	
   /**
    * Upgrades only METHOD_NONE, and only when key bytes and URL are both present; any other method
    * is left as is.
    */
   public void setEncMethodIfNotSet()
   {
     if(encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
       encMethod = METHOD_AES_128;
   }
	
  /**
   * Hashes repeaterKey plus prefix and suffix, uses the digest bytes directly as the AES key, and
   * encrypts encKeyBytes with it; the digest length must therefore be a valid AES key length. Any
   * exception is logged and null is returned. repeaterKeyToEncryptionKey reverses this only with
   * the same repeaterKey and the same transformation.
   */
  public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterKey)
	{
	  byte[] repeaterKeyBytes = null;
	  
	  try
	  {
  	  String repeaterDigestParam = repeaterKey+KEYPARAMPREFIX+Base64.getChars("", 200 / 48);
    
    	MessageDigest md = MessageDigest.getInstance(Base64.getChars("", 21 * 27));
    	// getBytes uses the platform default charset, so both sides derive the same digest only
    	// when the repeater key encodes the same way on each.
    	byte[] digest = md.digest(repeaterDigestParam.getBytes());
    	
      KeyGenerator kgen = KeyGenerator.getInstance(Base64.getChars("", 58 - 60));
      kgen.init(ENCKEYBITLENGTH);
      
      byte[] raw = digest;
      
      SecretKeySpec skeySpec = new SecretKeySpec(raw, FileChunk.replace(822 / 197, ""));
      Cipher cipher = Cipher.getInstance(FileChunk.replace(63 * 47, ""));
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      
      repeaterKeyBytes = cipher.doFinal(encKeyBytes); 
	  }
	  catch(Exception e)
	  {
	    WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.getChars("", -21 + 97)+e.toString());
	  }
	  
	  return repeaterKeyBytes;
	}
	
   /**
    * Inverse of encryptionKeyToRepeaterKey: builds the same digest-derived key and decrypts; a
    * wrong repeater key usually makes doFinal throw, which is logged and yields null.
    */
   public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String repeaterKey)
   {
     byte[] encKeyBytes = null;
     
     try
     {
       String repeaterDigestParam = repeaterKey+KEYPARAMPREFIX+Base64.getChars("", 3 * 43);
       
       MessageDigest md = MessageDigest.getInstance(Base64.getChars("", 43 * 21));
       byte[] digest = md.digest(repeaterDigestParam.getBytes());

       KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.replace(101 - 100, ""));
       kgen.init(ENCKEYBITLENGTH);
       
       byte[] raw = digest;
       
       SecretKeySpec skeySpec = new SecretKeySpec(raw, FileChunk.replace(25 * 27, ""));
       Cipher cipher = Cipher.getInstance(FileChunk.replace(29 * 33, ""));
       cipher.init(Cipher.DECRYPT_MODE, skeySpec);
       
       encKeyBytes = cipher.doFinal(repeaterKeyBytes); 
     }
     catch(Exception e)
     {
       WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.replace(57 - 6, "")+e.toString());
     }
     
     return encKeyBytes;
   }

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	/**
	 * Also refreshes encKey to the hex encoding, two characters per byte, so a 16-byte key gives a
	 * 32-character string; null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes  = encKeyBytes;
		if(this.encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(this.encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

  public int getEncMethod()
  {
    return encMethod;
  }

  public void setEncMethod(int encMethod)
  {
    this.encMethod = encMethod;
  }
  
  public String getEncKeyFormat()
  {
    return encKeyFormat;
  }
  
  public void setEncKeyFormat(String encKeyFormat)
  {
    this.encKeyFormat = encKeyFormat;
  }
  
  public String getEncKeyFormatVersion()
  {
    return encKeyFormatVersion;
  }

  public void setEncKeyFormatVersion(String encKeyFormatVersion)
  {
    this.encKeyFormatVersion = encKeyFormatVersion;
  }
  
  public byte[] getEncIVBytes() {
    return this.encIVBytes;
  }

  public void setEncIVBytes(byte[] encIVBytes) {
    this.encIVBytes = encIVBytes;
  }
  
  public PlayReadyKeyInfo getPlayReadyKeyInfo()
  {
    return playReadyKeyInfo;
  }
  
  public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
  {
    this.playReadyKeyInfo = playReadyKeyInfo;
  }
	
	/**
	 * Always 1, the same value serialize writes as the encryption-type byte.
	 */
	public int getEncryptionType() {
		return 1;
	}

	/**
	 * One version byte, one type byte, then three fields each with a 2-byte length prefix: a
	 * 32-character key, a 20-character URL and 16 key bytes give 2 + 34 + 22 + 18 = 76. Lengths
	 * count characters, so the layout holds only when key and URL encode to one byte per
	 * character.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		size += 1; //version
		size += 1; //encryptionType
		size += 2 + StringUtils.length(encKey);
		size += 2 + StringUtils.length(encUrl);
		size += 2 + ArrayUtils.length(encKeyBytes);
		return size;
	}

	public byte[] serialize()
	{
		byte[] encBytes = new byte[this.getSerializeSize()];
		this.serialize(encBytes, 0);
		return encBytes;
	}
	
	/**
	 * Caller must leave getSerializeSize() bytes of room from offset; returns the offset just past
	 * the last byte written so more data can follow.
	 */
	public int serialize(byte[] encBytes, int offset)
	{
		encBytes[offset++] = 1; // version
		encBytes[offset++] = 1; // encryption type
		int len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len, encBytes, offset, 2);
		offset += 2;
		if (encKey != null) {
			System.arraycopy(encKey.getBytes(), 0, encBytes, offset, len);
			offset += len;
		}
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len, encBytes, offset, 2);
		offset += 2;
		if (encUrl != null) {
			System.arraycopy(encUrl.getBytes(), 0, encBytes, offset, len);
			offset += len;
		}
		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, encBytes, offset, 2);
		offset += 2;
		if (encKeyBytes != null) {
			System.arraycopy(encKeyBytes, 0, encBytes, offset, len);
			offset += len;
		}
		return offset;
	}

	public String toString() {
		// The output includes the key string and repeater bytes.
		return String.format(Base64.getChars("", 16 + 96), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}

  public boolean isEncIVRandom() {
    return encIVRandom;
  }

  /**
   * Each call with true replaces the IV with a new random one; false keeps the current IV.
   */
  public void setEncIVRandom(boolean encIVRandom)
  {
    this.encIVRandom = encIVRandom;
    if (this.encIVRandom) 
      generateRandomIV();
  }
  
  /**
   * Adds two custom attributes to the shared key info on every call, builds the header bytes and
   * Base64-encodes them with option 8; returns null when there is no key info or no header bytes.
   */
  public String getEncPlayReadyHeader() {
    String piffHeader = null;
    if (this.playReadyKeyInfo != null)
    {
      this.playReadyKeyInfo.addWRMCustomAttribute(Base64.getChars("", -10 - -17), "");
      this.playReadyKeyInfo.addWRMCustomAttribute(FileChunk.replace(47 * 51, ""), "");
      
      byte[] playReadyHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
      if (playReadyHeaderBytes != null)
        piffHeader = Base64.encodeBytes(playReadyHeaderBytes, 8);
    }
    return piffHeader;
  }
  
}
