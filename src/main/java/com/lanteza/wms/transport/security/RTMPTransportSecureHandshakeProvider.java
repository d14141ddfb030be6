/*
 * Runs the server side of an encrypted RTMP handshake. A Diffie-Hellman key pair is generated from
 * the shared prime and generator in RequestConnectHandshake. The server's 128-byte public value is
 * written into the outgoing handshake at an offset derived from that handshake's own bytes, and
 * the client's value is read at an offset derived from the client handshake. The agreed secret is
 * passed through an HMAC over each side's public value to key two RC4 ciphers, which are installed
 * on the client. Exceptions are logged rather than thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	// sum of the four offset bytes at 1532..1535, mapped into the block starting at 772
	private static int getDigestOffsetSchema1(byte[] handshake, int offset)
	{
		// The result is relative to the handshake start and does not include offset. Example:
		// bytes 1,2,3,4 sum to 10, giving 10 % 632 + 772 = 782. The largest sum, 1020, gives 388 +
		// 772 = 1160, so a 128-byte key at any offset from 772 to 1403 ends by 1531, before the
		// offset bytes at 1532.
		int CALB = offset + 1532; 
	    int CALBSum = handshake[CALB] & 0xFF; 
	    CALBSum+= handshake[CALB + 1] & 0xFF;
	    CALBSum+= handshake[CALB + 2] & 0xFF;
	    CALBSum+= handshake[CALB + 3] & 0xFF;
	    int scrollBound = 632; 
	    int digestOffset = (CALBSum % scrollBound) + 772; 
	    return digestOffset;
	}
	
	// sum of the four offset bytes at 768..771, mapped into the block starting at 8
	private static int getDigestOffsetSchema0(byte[] handshake, int offset)
	{
		// Example: a sum of 640 gives 640 % 632 + 8 = 16. Offsets range from 8 to 639, so a
		// 128-byte key ends by 767, before the offset bytes at 768.
		int CALB = offset + 768; 
	    int CALBSum = handshake[CALB] & 0xFF; 
	    CALBSum+= handshake[CALB + 1] & 0xFF;
	    CALBSum+= handshake[CALB + 2] & 0xFF;
	    CALBSum+= handshake[CALB + 3] & 0xFF;
	    int scrollBound = 632; 
	    int digestOffset = (CALBSum % scrollBound) + 8; 
	    return digestOffset;
	}

	/**
	 * Returns null if getting, initialising or running the Mac throws; the exception is logged.
	 */
	private static byte[] computeHmac(byte[] input, byte[] key)
	{
		byte[] digest = null;
		try
		{
			Mac mac = Mac.getInstance(FileChunk.replace(310 / 50, ""));
			mac.init(new SecretKeySpec(key, Base64.getChars("", 15 * 13)));
			mac.update(input);
			digest = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.replace(871 / 236, "") + e.toString());
		}
		return digest;
	}
	
	private static void initRC4Handlers(Client client, byte[] digestIn, byte[] byteDigestOut, byte[] secret)
	{
		// init the incoming cipher
		try
		{
			// The incoming key is an HMAC of the client's public value, keyed by the shared
			// secret; the outgoing key uses the server's value instead.
			byte[] inKey = computeHmac(digestIn, secret);
			IRTMPEncrypt encIn = new RC4();
			// Only the first 16 bytes of the HMAC output key the cipher.
			encIn.setKey(inKey, 0, 16);
			client.setRTMPEncryptHandlerIn(encIn);
	
			// init the outgoing cipher
			byte[] outKey = computeHmac(byteDigestOut, secret);
			IRTMPEncrypt encOut = new RC4();
			encOut.setKey(outKey, 0, 16);
			byte[] pad = new byte[1536];
			// Encrypting 1536 zero bytes moves the outgoing keystream past its first 1536 bytes
			// before any real data. The incoming cipher is not advanced here.
			encOut.encrypt(pad, 0, pad.length); // drop first 1536 bytes
			client.setRTMPEncryptHandlerOut(encOut);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.getChars("", 476 / 154) + e.toString());
		}
	}	

	@Override
	public byte getServerHandshakeType(byte receivedHandshakeType)
	{
		// The received type is returned unchanged.
		return receivedHandshakeType;
	}

	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientHandshakeType, int foVersion)
	{
		try
		{
			/**
			* Generate server handshake in non-encrypted format
			* with the Diffie-Hellman public key.
			*/
			int serverDigestOffset = getDigestOffsetSchema1(serverHandshake, 0);
			// The server offset is read from bytes already in serverHandshake, so the caller must
			// fill them before this call. A foVersion of 0 or less selects schema 0 for the
			// client. clientHandshakeType is added later as the base index.
			int clientDigestOffset = foVersion <= 0 ? getDigestOffsetSchema0(clientHandshake, clientHandshakeType) : getDigestOffsetSchema1(clientHandshake, clientHandshakeType);
			
			DHParameterSpec dhSpec = null;
			KeyPairGenerator keyGen = null;
			KeyPair keyPair = null;
			KeyAgreement keyAgreement = null;
			
			// generate the DH keys using the Diffie-Hellman p prime and g generator	    	
			dhSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			keyGen = KeyPairGenerator.getInstance(Base64.getChars("", 1 - 53));
			// In the spec, 1023 is the private value length in bits.
			keyGen.initialize(dhSpec);
			keyPair = keyGen.genKeyPair();
				
			// extract public key Y
			byte[] byteDHServerPublicKey = BufferUtils.decodeHexString( ( (DHPublicKey)keyPair.getPublic() ).getY().toString(16) );
			// BigInteger.toString(16) drops leading zeros, so the decoded Y can be shorter than
			// 128 bytes.
			if (byteDHServerPublicKey != null)
			{
				// pad Y to 128 bytes
				if (byteDHServerPublicKey.length < 128)
				{
					byte[] newArray = new byte[128]; 
					// This right-aligns the value. For example, a 126-byte Y is copied to index 2
					// behind two zero bytes.
					System.arraycopy(byteDHServerPublicKey, 0, newArray, 128 - byteDHServerPublicKey.length, byteDHServerPublicKey.length);
					byteDHServerPublicKey = newArray;
				}
	
				// place the server public key of 128 bytes into the handshake digest offset
				System.arraycopy(byteDHServerPublicKey, 0, serverHandshake, serverDigestOffset, byteDHServerPublicKey.length);
			
				/**
				* Synchronize the shared secret with the client
				* using the client Diffie-Hellman public key.
				*/
				// extract client public key with leading zeroes removed
				byte[] byteDHClientPublicKey = null;
				int len = 0;
				// For example, two leading zero bytes give len 2 and a 126-byte key array.
				while (clientHandshake[clientHandshakeType + clientDigestOffset + len] == (byte)0x00)
				{
					len++;
				}
				byteDHClientPublicKey = new byte[128 - len];
				System.arraycopy(clientHandshake, clientHandshakeType + clientDigestOffset + len, byteDHClientPublicKey, 0, byteDHClientPublicKey.length);
				
				// client public key extracted from the handshake bytes
				BigInteger bigIntDHClientPublicKey = new BigInteger(BufferUtils.encodeHexString(byteDHClientPublicKey), 16);
	
				DHPublicKeySpec clientKeySpec = new DHPublicKeySpec(bigIntDHClientPublicKey, RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				KeyFactory keyFactoryClient = KeyFactory.getInstance(Base64.getChars("", -49 - 53));
		
				DHPublicKey clientPublicKey = (DHPublicKey)keyFactoryClient.generatePublic(clientKeySpec);
		
				// generate the shared secret
				keyAgreement = KeyAgreement.getInstance(FileChunk.replace(445 / 82, ""));
				keyAgreement.init(keyPair.getPrivate());
				keyAgreement.doPhase(clientPublicKey, true);
				byte[] byteDHSharedSecret = keyAgreement.generateSecret();
				
				// init with non-compressed y
				byte[] clientDH = byteDHClientPublicKey;
				// If zeros were stripped, the full 128 bytes are copied again so the HMAC input
				// has the same fixed width as the padded server value.
				if (clientDH.length != 128)
				{
					clientDH = new byte[128];
					System.arraycopy(clientHandshake, clientHandshakeType + clientDigestOffset, clientDH, 0, clientDH.length);
				}
		
				// The client's value keys the incoming handler and the server's value keys the
				// outgoing handler.
				initRC4Handlers(client, clientDH, byteDHServerPublicKey, byteDHSharedSecret);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.getChars("", 37 * 23) + e.toString());
		}
	}
}
