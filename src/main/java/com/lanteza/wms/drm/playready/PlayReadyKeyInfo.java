/*
 * Holds the key material and header settings for one PlayReady-protected stream: key id, seed,
 * content key, checksum, license URL, algorithm and IV length, plus header namespace, version,
 * DSID and custom attributes. getWRMHeaderStr assembles these values into a header string.
 * getProtectionHeaderBytes wraps that string in a length-prefixed record, and
 * getProtectionEnvelopeBytes nests the record inside a larger envelope. serialize writes a compact
 * binary form of the key fields, and clone copies every field. The custom attribute map is the
 * only state the add and get methods lock on.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo 
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";

	// 0 - no encryption
	// 1 - CTR mode
	// 2 - CBC mode
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1; 
	public static final int ALGORITHMID_CBC = 2;

    /**
     * Defaults to CTR; isComplete reports false while this is ALGORITHMID_NONE.
     */
    private int algorithmId = ALGORITHMID_CTR;		// CTR mode
    private byte[] keyId = null;
    private byte[] seed = null;
    private byte[] contentKey = null;
    private byte[] checksum = null;
    private String licenseURL = null;
    /**
     * Written as a 4-byte field by serialize and compared in equals, but not used when building
     * the header.
     */
    private int ivLen = 16;
    
    
	/**
	 * The add and get methods lock on this map itself, and the getter returns a copy rather than
	 * the live map.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	
	/**
	 * Default header namespace and version; the setters replace them, and equals and clone both
	 * carry them.
	 */
	private String wrmHeaderXMLNS = Base64.getChars("", 37 * 21);
	private String wrmHeaderVersion = Base64.getChars("", 9 * 45);
	/**
	 * When null, the header string leaves out the DSID section entirely.
	 */
	private String wrmDSID = null;
    
	/**
	 * Null-tolerant equality: two nulls are equal, a single null is unequal, and otherwise
	 * value1.equals decides.
	 */
	public static boolean equals(Object value1, Object value2)
	{
		if (value1 == null && value2 == null)
			return true;
		if (value1 == null || value2 == null)
			return false;
		
		return value1.equals(value2);
	}
	
	/**
	 * Compares every scalar, string and byte-array field (arrays by content), but not the custom
	 * attribute map, so two objects that differ only in custom attributes are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)obj;

		if (algorithmId != keyInfo.algorithmId)
			return false;
		if (ivLen != keyInfo.ivLen)
			return false;
		if (!StringUtils.equals(licenseURL, keyInfo.licenseURL))
			return false;
		
		if (!StringUtils.equals(wrmCustomAttributeXMLNS, keyInfo.wrmCustomAttributeXMLNS))
			return false;
		if (!StringUtils.equals(wrmHeaderXMLNS, keyInfo.wrmHeaderXMLNS))
			return false;
		if (!StringUtils.equals(wrmHeaderVersion, keyInfo.wrmHeaderVersion))
			return false;
		if (!StringUtils.equals(wrmDSID, keyInfo.wrmDSID))
			return false;
		
		if (!Arrays.equals(keyId, keyInfo.keyId))
			return false;
		if (!Arrays.equals(seed, keyInfo.seed))
			return false;
		if (!Arrays.equals(contentKey, keyInfo.contentKey))
			return false;
		if (!Arrays.equals(checksum, keyInfo.checksum))
			return false;

		return true;
	}

    /**
     * Describes the key with the key id, the content key and checksum in both hex and Base64, the
     * license URL, the algorithm and the seed in hex; null arrays get placeholder text instead of
     * an encoding.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(FileChunk.replace(22 - 37, ""));
        sb.append(Base64.getChars("", 43 * 15) + getKeyIdAsString() + Base64.getChars("", 33 * 33));
        sb.append(FileChunk.replace(306 / 91, "")
        		+ (contentKey == null ? FileChunk.replace(33 + 40, "") : BufferUtils.encodeHexString(contentKey))
        		+ Base64.getChars("", 45 * 29));
        sb.append(Base64.getChars("", 13 * 53)
        		+ (contentKey == null ? FileChunk.replace(11 * 39, "") : Base64.encodeBytes(contentKey))
        		+ Base64.getChars("", 987 / 184));
        sb.append(FileChunk.replace(25 * 53, "")
        		+ (checksum == null ? Base64.getChars("", 1507 / 220) : BufferUtils.encodeHexString(checksum))
        		+ FileChunk.replace(21 * 21, ""));
        sb.append(Base64.getChars("", 16 - 44)
        		+ (checksum == null ? FileChunk.replace(172 / 44, "") : Base64.encodeBytes(checksum))
        		+ Base64.getChars("", -45 - -10));
        sb.append(Base64.getChars("", 53 * 5) + licenseURL + FileChunk.replace(1266 / 186, ""));
        sb.append(Base64.getChars("", 2 - -8) + algorithmId + FileChunk.replace(78 - 77, ""));
        sb.append(FileChunk.replace(552 / 89, "")
        		+ (seed == null ? FileChunk.replace(-46 - 50, "") : BufferUtils.encodeHexString(seed)) + "");
        sb.append("");
        return sb.toString();      
    }
    
	/**
	 * Key id and seed are not required; only the content key, checksum, license URL and a non-NONE
	 * algorithm make the key usable.
	 */
	public boolean isComplete()
	{
		return contentKey != null &&
				algorithmId != ALGORITHMID_NONE &&
				checksum != null &&
				licenseURL != null;
	}
	
	public static String getKeyIdAsString(byte[] keyId)
	{
    	// A null id becomes the empty string; other ids become upper-case hex.
    	String key = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
        // Only a 16-byte id (32 hex characters) is split into groups of 8, 4, 4, 4 and 12
        // characters (substrings 0-8, 8-12, 12-16, 16-20 and 20-end); ids of other lengths are
        // returned as plain hex.
        if (key.length() == 32)		
        {
        	key = key.substring(0,  8) + "" + key.substring(8, 12) + "" +
        		key.substring(12, 16) + "" + key.substring(16,  20) + "" +
        		key.substring(20);
        }
        
        return key;
	}

	
	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}
    
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
    
	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMHeaderStr()
	{
		String checksumB64Str = checksum == null ? "" : Base64.encodeBytes(checksum);

		String licenseURLStr = licenseURL == null ? "" : licenseURL;

		// With no key id, the header still states a key length of 16 and leaves the key id text
		// empty.
		int keyIdlen = keyId == null ? 16 : keyId.length;
		String keyIDStr = "";
		
		if (keyId != null)
		{
			// Reorder the guid for the PR header
			byte[] b64KeyId = new byte[keyId.length];
			// Works on a copy so the stored keyId keeps its original byte order.
			System.arraycopy(keyId, 0, b64KeyId, 0, keyId.length);			
			// For 16-byte ids, the first four bytes are reversed and the next two pairs are
			// swapped, while the last eight stay in place; for example 00 01 02 03 04 05 06 07
			// becomes 03 02 01 00 05 04 07 06.
			if (keyId.length == 16)
			{
				b64KeyId[0] = keyId[3];
				b64KeyId[1] = keyId[2];
				b64KeyId[2] = keyId[1];
				b64KeyId[3] = keyId[0];
				b64KeyId[4] = keyId[5];
				b64KeyId[5] = keyId[4];
				b64KeyId[6] = keyId[7];
				b64KeyId[7] = keyId[6];
			}
			
			keyIDStr = Base64.encodeBytes(b64KeyId);
		}
		
		String wrmCustomAttributesStr = "";
		// The custom attribute block is added only when at least one attribute exists; it opens
		// with the attribute namespace, and each entry is written as key, value, key.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttributesStr = wrmCustomAttributesStr + FileChunk.replace(537 / 179, "") +
					this.wrmCustomAttributeXMLNS + FileChunk.replace(-45 - -43, "");
			
			Set<String> keys = wrmCustomAttributes.keySet();
			// HashMap iteration order is not fixed, so the order of attributes in the header can
			// vary.
			for(String key : keys)
			{
				String valueStr = wrmCustomAttributes.get(key);
				wrmCustomAttributesStr = wrmCustomAttributesStr+""+key+""+valueStr+Base64.getChars("", 26 + 36)+key+"";
			}
			wrmCustomAttributesStr = wrmCustomAttributesStr + FileChunk.replace(33 * 35, "");
		}
		
		String wrmDSIDStr = "";
		if (wrmDSID != null)
			wrmDSIDStr = Base64.getChars("", 51 - 54) + wrmDSID + FileChunk.replace(337 / 105, "");
		
		// Joins, in fixed order, the namespace, version, key length, algorithm name, Base64 key
		// id, license URL, DSID block, custom attribute block and Base64 checksum; missing values
		// contribute empty text.
		String wrmHeader = 
				Base64.getChars("", 57 * 49) + wrmHeaderXMLNS + Base64.getChars("", 13 + 101) + wrmHeaderVersion + 
					Base64.getChars("", 27 * 13) + keyIdlen + FileChunk.replace(49 * 9, "") +
	                         PlayReadyUtils.algorithmIdToString(algorithmId) + FileChunk.replace(43 - 35, "") +
					keyIDStr + Base64.getChars("", 299 / 68) + licenseURLStr +
					Base64.getChars("", 37 + 28) + wrmDSIDStr + wrmCustomAttributesStr +
					Base64.getChars("", 811 / 244) + checksumB64Str + FileChunk.replace(83 - 12, "");
		
		return wrmHeader;
	}

	public byte[] getProtectionEnvelopeBytes(String drmWRMHeaderStr)
	{
		// With no seed, the 24-byte seed area of the envelope stays zero.
		return getProtectionEnvelopeBytes(drmWRMHeaderStr, null);
	}
	
	/**
	 * Errors are logged, not thrown; a null header string, or a failure before allocation, returns
	 * null.
	 */
	public byte[] getProtectionEnvelopeBytes(String drmWRMHeaderStr, byte[] kidSeed)
	{
		byte[] protBytes = null;
		
		try
		{
			byte[] protHeadBytes = getProtectionHeaderBytes(40);
			byte[] wrmHeaderBytes = drmWRMHeaderStr.getBytes(FileChunk.replace(44 - 38, ""));
			
			// The first two encoded bytes are dropped, and the remaining data is copied with each
			// byte pair swapped.
			int wrmHeaderDataLen = wrmHeaderBytes.length - 2;
			// Fixed part is 50 bytes: 4 signature bytes, two 4-byte copies of the total length,
			// 2+2+4 bytes of fixed values, 24 seed bytes, a 2-byte data length and a 4-byte
			// header-record length. The swapped header data and the protection header record
			// follow it.
			int length = (10 + 16 + 4 + 4 + 4 + 4 + 4 + 4 + wrmHeaderDataLen) + protHeadBytes.length;

			protBytes = new byte[length];

			int lval = length;
			int bufferOffset = 0;
			protBytes[bufferOffset++] = 0x50;
			protBytes[bufferOffset++] = 0x52;
			protBytes[bufferOffset++] = 0x45;
			protBytes[bufferOffset++] = 7;
			
			BufferUtils.intToByteArray(lval, protBytes, bufferOffset, 4, true);
			bufferOffset+=4;
			BufferUtils.intToByteArray(lval, protBytes, bufferOffset, 4, true);
			bufferOffset+=4;
			BufferUtils.intToByteArray(2, protBytes, bufferOffset, 2, true);
			bufferOffset+=2;
			BufferUtils.intToByteArray(1, protBytes, bufferOffset, 2, true);
			bufferOffset+=2;
			BufferUtils.intToByteArray(2, protBytes, bufferOffset, 4, true);
			bufferOffset+=4;
			
			// key id seed is written in reverse byte order
			if (kidSeed != null)
			{
				// Seed bytes go into the area at offset 20 in reverse order; a shorter seed leaves
				// the rest of the 24 bytes zero.
				for(int i = 0; i < kidSeed.length; i++)
					protBytes[bufferOffset+i] = kidSeed[kidSeed.length-i-1];	
			}
						
			bufferOffset+=24;
			
			BufferUtils.intToByteArray(wrmHeaderDataLen, protBytes, bufferOffset, 2, true);
			bufferOffset+=2;
			BufferUtils.intToByteArray(protHeadBytes.length, protBytes, bufferOffset, 4, true);
			bufferOffset+=4;
			
			// Swaps each byte pair; for an odd data length the final leftover byte is not copied
			// and stays zero.
			for(int i = 0; i < (wrmHeaderDataLen/2); i++)
			{
				protBytes[bufferOffset+(i<<1)+0] = wrmHeaderBytes[2+(i<<1)+1];
				protBytes[bufferOffset+(i<<1)+1] = wrmHeaderBytes[2+(i<<1)+0];
			}
			bufferOffset+=wrmHeaderDataLen;
			// The protection header, built from this object's own header string with 40 extra
			// bytes, is appended after the caller's header data.
			System.arraycopy(protHeadBytes, 0, protBytes, bufferOffset, protHeadBytes.length);
			bufferOffset+=protHeadBytes.length;
					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.replace(776 / 118, "") + e.toString());
		}
		
        return protBytes;
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		// Defaults to 10240 extra bytes, written in the trailer as low byte 0x00 and high byte
		// 0x28.
		return getProtectionHeaderBytes(2, 1, 10240);
	}

	public byte[] getProtectionHeaderBytes(int extraLength)
	{
		return getProtectionHeaderBytes(2, 1, extraLength);
	}

	/**
	 * Record layout is a 4-byte total length, the encoding byte, a zero, the compression byte, a
	 * zero, a 2-byte data length and the pair-swapped header data. When extraLength > 0, a 4-byte
	 * trailer (3, 0, low byte, high byte of extraLength) follows, then extraLength zero bytes; for
	 * example 200 data bytes with extraLength 40 give 10+200+44 = 254 bytes.
	 */
	public byte[] getProtectionHeaderBytes(int encoding, int compr, int extraLength)
	{
		byte[] protHeadBytes = null;
		
		try
		{
			byte[] wrmHeaderBytes = null;
			wrmHeaderBytes = getWRMHeaderStr().getBytes(FileChunk.replace(25 * 23, ""));

			int wrmHeaderDataLen = wrmHeaderBytes.length - 2;
			// The extra area counts toward the length but is never written, so it stays zero.
			int length = 10 + wrmHeaderDataLen + (extraLength > 0 ? (4+extraLength) : 0);

			protHeadBytes = new byte[length];
			int bufferOffset = 0;
			BufferUtils.intToByteArray(length, protHeadBytes, bufferOffset, 4, true);
			bufferOffset+=4;
			
			protHeadBytes[bufferOffset++] = (byte)encoding;
			protHeadBytes[bufferOffset++] = (byte)0;
			protHeadBytes[bufferOffset++] = (byte)compr;
			protHeadBytes[bufferOffset++] = (byte)0;
			BufferUtils.intToByteArray(wrmHeaderDataLen, protHeadBytes, bufferOffset, 2, true);
			bufferOffset+=2;
			
			for(int i = 0; i < (wrmHeaderDataLen/2); i++)
			{
				protHeadBytes[bufferOffset+(i<<1)+0] = wrmHeaderBytes[2+(i<<1)+1];
				protHeadBytes[bufferOffset+(i<<1)+1] = wrmHeaderBytes[2+(i<<1)+0];
			}
			bufferOffset+=wrmHeaderDataLen;

			if (extraLength > 0)
			{
				protHeadBytes[bufferOffset++] = 3;
				protHeadBytes[bufferOffset++] = (byte)0;
				protHeadBytes[bufferOffset++] = (byte)(extraLength&0xff);
				// Only the low 16 bits of extraLength are stored.
				protHeadBytes[bufferOffset++] = (byte)((extraLength>>8)&0xff);
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged and null or a partly filled array is returned.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.getChars("", -3 - 8) + e.toString());
		}
		
        return protHeadBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		// Constant inherited from IDvrEncryptionInfo; it is also written as the second byte of the
		// serialized form.
		return ENCRYPTION_TYPE_PLAYREADY;
	}

	public int getSerializeSize()
	{
		// The 20 fixed bytes are the version (1), the encryption type (1), the algorithm (4), the
		// IV length (4) and five 2-byte length fields (10).
		return 20 + 
				ArrayUtils.length(keyId) + 
				ArrayUtils.length(seed) +
				ArrayUtils.length(contentKey) +
				ArrayUtils.length(checksum) +
				StringUtils.length(licenseURL);
	}

	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}
	
	/**
	 * Writes into the caller's buffer from bOffset and returns the offset after the last byte, so
	 * the buffer must hold getSerializeSize bytes from there. Each of key id, seed, content key,
	 * checksum and URL is written as a 2-byte length plus data, with null as length 0 and no data.
	 * Header namespace, version, DSID and custom attributes are not written; for example, a
	 * 16-byte key id, 16-byte content key, 8-byte checksum and no seed or URL take 60 bytes.
	 */
	public int serialize(byte[] data, int bOffset)
	{
		int version = 1;
		data[bOffset++] = (byte)version;
		data[bOffset++] = (byte)getEncryptionType();
		BufferUtils.intToByteArray(algorithmId, data, bOffset, 4);bOffset+=4;
		BufferUtils.intToByteArray(ivLen, data, bOffset, 4);bOffset+=4;
		
		int keyIDLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIDLen, data, bOffset, 2);bOffset+=2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, data, bOffset, keyIDLen);
			bOffset += keyIDLen;
		}

		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, data, bOffset, 2);bOffset+=2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, data, bOffset, seedLen);
			bOffset += seedLen;
		}

		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, data, bOffset, 2);bOffset+=2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, data, bOffset, contentKeyLen);
			bOffset += contentKeyLen;
		}

		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, data, bOffset, 2);bOffset+=2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, data, bOffset, checksumLen);
			bOffset += checksumLen;
		}

		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, data, bOffset, 2);bOffset+=2;
		if (licenseURL != null)
		{
			byte[] urlBytes = licenseURL.getBytes();
			System.arraycopy(urlBytes, 0, data, bOffset, licenseURLLen);
			bOffset += licenseURLLen;
		}
		
		return bOffset;
	}
	
	/**
	 * Builds a new object directly instead of calling super.clone, copying the byte arrays and the
	 * attribute map so the clone shares no mutable state; it never throws the declared exception.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;
		keyInfo.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		keyInfo.wrmHeaderXMLNS = wrmHeaderXMLNS;
		keyInfo.wrmHeaderVersion = wrmHeaderVersion;
		keyInfo.wrmDSID = wrmDSID;
		keyInfo.addWRMCustomAttributes(getWRMCustomAttributes());
		
		if (keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}
		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}
		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}
		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}
		
		return keyInfo;
	}

	public String getWRMCustomAttributeXMLNS() {
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String xmlns) {
		this.wrmCustomAttributeXMLNS = xmlns;
	}
	
	/**
	 * A duplicate key replaces the earlier value.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}

	public void addWRMCustomAttributes(Map<String, String> customAttributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(customAttributes);
		}
	}

	/**
	 * Returns a snapshot; changes to it do not affect this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> customAttributes = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			customAttributes.putAll(wrmCustomAttributes);
		}
		return customAttributes;
	}

	public String getWRMCustomAttributes(String key)
	{
		String value = null;
		synchronized(wrmCustomAttributes)
		{
			value = wrmCustomAttributes.get(key);
		}
		return value;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS() 
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
	
}
