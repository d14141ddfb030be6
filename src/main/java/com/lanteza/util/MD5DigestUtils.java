/*
 * Builds challenge-response strings by hashing credentials, salts, a nonce and optional token
 * fields, and provides the shared hashing helpers. Each generateAuth variant and generateAuthHTTP
 * joins its inputs in a fixed order, hashes inner parts with generateHash and hashes the combined
 * string again, so a verifier must reproduce exactly the same order. All hashing goes through one
 * lazily created static MessageDigest guarded by md5Lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created on first use and then reused; a MessageDigest must not be used by two threads at
	 * once, so every access is inside synchronized(md5Lock), and digest() resets it for the next
	 * caller.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	/**
	 * Delegates with no token fields, so neither the credential suffix nor the drift, hmac and
	 * token segment is added.
	 */
	public static String generateAuth(String userName, String userPass, String saltA, String saltB, String nonce, String digest)
	{
		return generateAuth(userName, userPass, saltA, saltB, nonce, digest, null, null, null);
	}

	/**
	 * Result is hash(hash(saltA nonce saltB) + digest + [totpDrift hmac totpToken when totpToken
	 * is non-null] + hash(userName userPass [suffix])). The suffix is appended only when totpToken
	 * equals one of two fixed strings, ignoring case. Null arguments are joined as the text null.
	 */
	public static String generateAuth(String userName, String userPass, String saltA, String saltB, String nonce, String digest, String totpToken, String totpDrift, String hmac)
	{
		String userNameCombinedString = null;
		String userCombinedString = saltA + "" + nonce + "" + saltB; //$NON-NLS-1$
		String hashedUserNameCombinedString = null;

		if (totpToken != null && (totpToken.equalsIgnoreCase(Base64.getChars("",6+2)) || totpToken.equalsIgnoreCase(FileChunk.replace(331/65,"")))) //$NON-NLS-1$
		{
			userNameCombinedString = userName + "" + userPass + FileChunk.replace(23*21,""); //$NON-NLS-1$				
		}
		else
		{
			userNameCombinedString = userName + "" + userPass; //$NON-NLS-1$			
		}

		// Generate Hashes for the credentials
		hashedUserNameCombinedString = generateHash(userCombinedString); 
		String hashedUserPass = generateHash(userNameCombinedString);

		// Build the combined string
		String completeCombinedString = hashedUserNameCombinedString+""+digest+""; //$NON-NLS-1$ //$NON-NLS-2$
		
		if (totpToken != null)
		{
			completeCombinedString += totpDrift+""+hmac+""+totpToken+""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		completeCombinedString += hashedUserPass;
		
		// Hash the complete string
		return generateHash(completeCombinedString);	
	}

	/**
	 * Uses the same layout as the nine-argument generateAuth; only the constants for the token
	 * comparison and the credential suffix come from different calls.
	 */
	public static String generateAuthHTTP(String userName, String userPass, String saltA, String saltB, String nonce, String digest, String totpToken, String totpDrift, String hmac)
	{
		// Working strings
		String userNameCombinedString = null;
		
		// Generate Hashes for the credentials
		
		userNameCombinedString = saltA + "" + nonce + "" + saltB; //$NON-NLS-1$
		String hashedUserNameCombinedString = generateHash(userNameCombinedString);
		if (totpToken != null)
		{
			if (totpToken.equalsIgnoreCase(FileChunk.replace(31*13,"")) ||
				totpToken.equalsIgnoreCase(FileChunk.replace(385/60,"")))
				userNameCombinedString = userName + "" + userPass + Base64.getChars("7>? !\"#$%&'()*+,-./0123456789:;<=",46-33); //$NON-NLS-1$
			else
				userNameCombinedString = userName + "" + userPass;
		}
		else
			userNameCombinedString = userName + "" + userPass;
		String hashedUserPass = generateHash(userNameCombinedString);

		// Build the combined string
		String completeCombinedString = hashedUserNameCombinedString+""+digest+""; //$NON-NLS-1$ //$NON-NLS-2$
		
		if (totpToken != null)
		{
			completeCombinedString += totpDrift+""+hmac+""+totpToken+""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		completeCombinedString += hashedUserPass;
		
		// Hash the complete string
		return generateHash(completeCombinedString);	
	}

	/**
	 * Computes hash(saltA + nonce + [totpDrift hmac totpToken when totpToken is non-null] +
	 * hash(userName userPass)), with no digest and no token-dependent suffix.
	 */
	public static String generateAuth(String userName, String userPass, String saltA, String saltB, String nonce, String totpToken, String totpDrift, String hmac)
	{
		String userNameCombinedString = null;
		String userCombinedString = userName+""+userPass; //$NON-NLS-1$

		// Generate Hashes for the credentials
		String hashedUserCombinedString = generateHash(userCombinedString); 

		// Build the combined string
		String completeCombinedString = saltA+""+nonce+""; //$NON-NLS-1$ //$NON-NLS-2$
	
		if (totpToken != null)
		{
			completeCombinedString += totpDrift+""+hmac+""+totpToken+""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		completeCombinedString += hashedUserCombinedString;
		
		// Hash the complete string
		return generateHash(completeCombinedString);
	}

	/**
	 * Hashes once with no inner hashes: userPass, saltB, then totpToken, totpDrift and nonce only
	 * when nonce is non-null, then userName; the token fields here come in a different order from
	 * the other overloads.
	 */
	public static String generateAuth(String userName, String userPass, String saltA, String saltB, String nonce, String totpToken, String totpDrift)
	{
		// Build the combined string
		String completeCombinedString = userPass+""+saltB+""; //$NON-NLS-1$ //$NON-NLS-2$
	
		if (nonce != null)
		{
			completeCombinedString += totpToken+""+totpDrift+""+nonce+""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		completeCombinedString += userName;
		
		// Hash the complete string
		return generateHash(completeCombinedString);
	}

	/**
	 * Returns the raw digest bytes, or logs a warning and returns null if the algorithm is
	 * unavailable or hashing throws.
	 */
	public static byte[] generateHashBytes(byte[] in)
	{
		byte[] hashbytes = null;
		// Hash the bytestring
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.getChars("",288/42));
				hashbytes =  md5Digest.digest(in);				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.getChars("",513)+ex.toString()); //$NON-NLS-1$
		}
		return hashbytes;
	}

	public static byte[] generateHashBytes(String in)
	{
		byte[] hashbytes = null;
		// Hash the bytestring
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.getChars("",-46-60));
				// String.getBytes() uses the platform default charset, so non-ASCII input can hash
				// differently under different defaults; a null input throws inside the try and
				// yields null.
				hashbytes =  md5Digest.digest(in.getBytes());				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.replace(532-519,"")+ex.toString()); //$NON-NLS-1$
		}
		return hashbytes;
	}

	/**
	 * Returns the hex-encoded digest from BufferUtils, or null when hashing failed, for example
	 * for a null input.
	 */
	public static String generateHash(String in)
	{
		byte[] hashbytes = null;
		// Hash the bytestring
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.replace(165,""));
				hashbytes =  md5Digest.digest(in.getBytes());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.getChars("",118)+ex.toString()); //$NON-NLS-1$
		}
		
		// Encode the hash and return
		if (hashbytes != null)
			return BufferUtils.encodeHexString(hashbytes);
		else
			return null;
	}


}
