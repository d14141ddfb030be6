/*
 * Holds the per-connection state of a header-based handshake: parsed cookies and header date, a
 * nonce with MD5-based challenge responses, a Diffie-Hellman key pair, and the symmetric key
 * derived from it. The calls depend on order. getDHKey creates the key pair that
 * calculateEncryptionKey needs; calculateEncryptionKey sets the shared secret and key used by
 * getValidateResponse, encode and decode; and generateNonce fixes the nonce that authorize checks
 * against. Failures inside these steps are printed and swallowed, which leaves results null or
 * earlier state unchanged.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Byte length of the symmetric key: 128 >> 3 = 16, the number of leading shared-secret bytes
	 * copied into encKey.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH >> 3);
	
    private Map<String, String> cookies = new HashMap<String, String>();
    private String nonce = null;
    private boolean authenticated = false;

    private KeyPair keyPair = null;	
    private byte encKey[] = null;
    private SecretKeySpec encKeySpec = null;
    
	private String serverNonce = null;
	private String serverRealm = null;
    private String serialNumber = null;
    private String macAddress = null;
    private String wowzaProVersion = null;
    private String sharedSecretHex = null;
    /**
     * Set only from a header date that parses; null until then.
     */
    private Date lastHeaderDate = null;
    
    
    public SubSes()
    {
    	
    }
    
    public Map<String, String>  processHeaders(Map<String, List<String>> headers)
    {
		Map<String, String> data = new HashMap<String, String>();
    	if(headers == null)
    		return data;

    	List<String> dateList = headers.get(FileChunk.replace(668 / 128, ""));
    	if(dateList != null && dateList.size() >= 0)
    	{
    		String dateStr = dateList.get(0);
    		Date date = null;
    		// A date that fails to parse is ignored, so lastHeaderDate keeps the value from an
    		// earlier call.
    		try{date = DateUtils.parseDate(dateStr, new String[]{FileChunk.replace(19 * 27, "")});}catch(Exception e){};
    		if(date != null)
    			lastHeaderDate = date;
    	}
    	
		Set<String> keys = headers.keySet();
		for(String key:keys)
		{
			List<String> values = headers.get(key);
			for(String value:values)
			{
				// A null key marks the first line, which is split at its first two spaces into
				// three parts. For example, A B C D gives A, B and C D; a line with fewer than two
				// spaces adds nothing.
				if(key == null)
				{
					int pos1 = value.indexOf(" ");
					int pos2 = value.indexOf(" ", pos1+1);
					if(pos1 >= 0 && pos2 >= 0)
					{
						String reqm = value.substring(0, pos1);
						String uri = value.substring(pos1+1, pos2);
						String prot = value.substring(pos2+1);
						data.put(FileChunk.replace(389 / 94, ""), reqm);
						data.put(FileChunk.replace(2 + 98, ""), uri);
						data.put(Base64.getChars("", 7 - 53), prot);
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					String[] tokens = value.split(FileChunk.replace(768 / 131, ""));
					// Only the first token of each value becomes a cookie, and a later header with
					// the same cookie name replaces the stored value.
					if(tokens.length > 0)
					{
						int pos = tokens[0].indexOf("");
						String name = tokens[0].substring(0, pos).trim();
						String val = tokens[0].substring(pos+1).trim();
						cookies.put(name, val);
					}					
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pragmas = HTTPUtils.splitPragmas(value);
					if(pragmas != null)
					{
						for(int i=0;i<pragmas.length;i++)
						{
							String pragma = pragmas[i];
							int pos = pragma.indexOf("");
							if(pos >= 0)
							{
								String name = pragma.substring(0, pos).trim();
								String val = pragma.substring(pos+1).trim();
								// 34 is the double-quote character, so one leading and one
								// trailing quote are stripped; a value written in quotes such as
								// "abc" is stored as abc.
								if(val.charAt(0) == 34)
									val = val.substring(1);
								if(val.charAt(val.length()-1) == 34)
									val = val.substring(0,val.length()-1);
								data.put(name, val);
							}
						}
					}
				}
			}
		}
		
    	return data;
    }
 
    public String getValidateResponse(String nonce, String sharedSecret)
    {
    	// Hashes the given nonce, the hex shared secret from calculateEncryptionKey and the given
    	// secret. Before that call sharedSecretHex is null, and Java string concatenation adds it
    	// as the text null.
    	String ret = null;
    	try{ret = MD5DigestUtils.generateHash(nonce+""+sharedSecretHex+""+sharedSecret);}catch(Exception e){System.out.println(FileChunk.replace(35 * 15, "")+e.toString());}
    	return ret;
    }
    
	public String generateNonce()
	{
		// The nonce is built once, from the current time, a 128-bit random number in hex and a
		// fixed string. Later calls reuse it, so authorize always checks against the same value.
		if(nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+""+new BigInteger(128, new SecureRandom()).toString(16)+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}

    public String getAuhtorizeResponse(String nonce , String sharedSecret)
    {
    	String ret = null;
    	try{ret = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+sharedSecret);}catch(Exception e){System.out.println(FileChunk.replace(9 * 53, "")+e.toString());}
    	return ret;
    }
    
    public boolean authorize(String nonce , String sharedSecret)
    {
		try
		{		
	    	// The argument named nonce is compared, ignoring case, with the response computed from
	    	// the stored nonce. Each call overwrites authenticated, but an exception, such as one
	    	// from a null argument, leaves the earlier result in place.
	    	authenticated = nonce.equalsIgnoreCase(getAuhtorizeResponse(this.nonce, sharedSecret));
		}
		catch(Exception e){System.out.println(FileChunk.replace(795 / 132, "")+e.toString());}
		
		return authenticated;
    }

    public boolean isAuthenticated()
    {
    	return authenticated;
    }
    
    public String getCookieValues()
    {
    	StringBuffer ret = new StringBuffer();

    	Set<String> keys = cookies.keySet();
    	
		// Entries follow HashMap iteration order, and the separator is appended only between
		// entries, never before the first one.
		for(String key:keys)
		{
			String val = cookies.get(key);
			if(ret.length() > 0)
				ret.append(Base64.getChars("", 684 / 105));
			ret.append(key+""+val);
		}
    	
    	return ret.toString();
    }
    
    public String getDHKey()
    {
    	String ret = null;
    	
		try
		{		
			BigInteger P = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)),16);
			BigInteger G = BigInteger.valueOf(2);
			
			// The third argument is the bit length of the random private exponent; the generator
			// is 2.
			DHParameterSpec dhSpec = new DHParameterSpec(P, G, 1023);
		
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			
			// Each call generates a fresh key pair and replaces keyPair, so calculateEncryptionKey
			// pairs with the public value from the latest call.
			keyPair = keyGen.genKeyPair();
	
			DHPublicKey dhPublicKey = ((DHPublicKey)(keyPair.getPublic()));
			
			BigInteger dhY = dhPublicKey.getY();
			// Y is converted to hex, decoded to bytes and encoded back to hex, which becomes the
			// returned public value; on any failure null is returned.
			byte key[] = BufferUtils.decodeHexString(dhY.toString(16));
			
			ret = BufferUtils.encodeHexString(key);
		}
		catch(Exception e){System.out.println(Base64.getChars("", 43 * 15)+e.toString());}
    	
    	return ret;
    }    
    
    public void calculateEncryptionKey(String key)
    {
		try
		{
			BigInteger P = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)),16);
			BigInteger G = BigInteger.valueOf(2);
			
		    // The peer's public value arrives as hex and is combined with the same prime and
		    // generator as in getDHKey. keyPair must already exist, or the agreement fails and the
		    // exception is swallowed.
		    BigInteger keyBI = new BigInteger(key, 16);
	
		    DHPublicKeySpec spec = new DHPublicKeySpec(keyBI, P, G);
	
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKey publicKey = (DHPublicKey)keyFactory.generatePublic(spec);
			
			KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(publicKey, true);
			   
			byte key1[] = keyAgreement.generateSecret();						    	
			sharedSecretHex = BufferUtils.encodeHexString(key1);
			
			encKey = new byte[ENCKEYBYTELENGTH];
			// encKey takes the first 16 bytes of the shared secret, which is kept in full as hex
			// in sharedSecretHex.
			System.arraycopy(key1, 0, encKey, 0, encKey.length);
						
			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch(Exception e){System.out.println(FileChunk.replace(8 - 4, "")+e.toString());}
    			
    }


    public byte[] getEncKey()
    {
    	return encKey;
    }
    
    public SecretKeySpec getEncKeySpec()
    {
    	return encKeySpec;
    }
    
    public byte[] decodeFromStr(String fromStr)
    {
    	byte ret[] = null;
	    // The hex text is decoded to bytes and decrypted as a whole. Null comes back if the hex
	    // cannot be decoded, no key is set, or decryption fails.
	    byte body[] = BufferUtils.decodeHexString(fromStr);
	    if(body != null)
	    	ret = decode(body, 0, body.length);
	    return ret;
    }
    
    public byte[] decode(byte body[], int bodyOffset, int bodyLength)
    {
        // Without a key from calculateEncryptionKey nothing is decrypted, and null is returned.
        if (encKeySpec == null)
            return null;

        byte ret[] = null;
	    try
		{
		    // A new Cipher is created on each call, so no cipher state is shared between calls.
		    Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		    cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
		    ret = cipher.doFinal(body, bodyOffset, bodyLength);
		}
		catch(Exception e){System.out.println(Base64.getChars("", 48 - 26)+e.toString());}
	    
	    return ret;
    }

    public String encodeToStr(byte body[], int bodyOffset, int bodyLength)
    {
	    // Mirrors decodeFromStr: it encrypts the given range and returns the result as hex, or
	    // null when encode fails.
	    byte result[] = encode(body, bodyOffset, bodyLength);
	    String ret = null;
	    
	    if(result != null)
	    	ret = BufferUtils.encodeHexString(result);
	    
	    return ret;
	    
    }
    
    public byte[] encode(byte body[], int bodyOffset, int bodyLength)
    {
        if (encKeySpec == null)
            return null;

        byte ret[] = null;
	    try
		{
		    Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		    cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
		    ret = cipher.doFinal(body, bodyOffset, bodyLength);
		}
		catch(Exception e){System.out.println(Base64.getChars("", 46 - -57)+e.toString());}
	    
	    return ret;
    }

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public String getWowzaProVersion() {
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion) {
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate() {
		return lastHeaderDate;
	}    
	
}
