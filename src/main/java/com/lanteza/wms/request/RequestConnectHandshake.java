package com.lanteza.wms.request;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

/**
 * Builds and checks the 1536-byte handshake blocks, which carry an HMAC-SHA256 digest at a
 * position computed from four bytes of the block.
 */
public class RequestConnectHandshake
{
	public static final BigInteger pHandshake = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	private static final byte[] KEY_TAIL = {(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4, (byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79, (byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3, (byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};
	private static final byte[] CLIENT_KEY = key("Genuine Adobe Flash Player 001");
	private static final byte[] SERVER_KEY = key("Genuine Adobe Flash Media Server 001");
	/**
	 * These equal the name lengths: "Genuine Adobe Flash Media Server 001" is 36 bytes and
	 * "Genuine Adobe Flash Player 001" is 30.
	 */
	private static final int SERVER_KEY_LEN = 36;
	private static final int CLIENT_KEY_LEN = 30;
	private static final int SIZE = 1536;
	private static final SecureRandom random = new SecureRandom();
	private static final IRTMPTransportSecureHandshakeProvider secureProvider = new RTMPTransportSecureHandshakeProvider();

	/**
	 * Static fields initialise in textual order, so this must stay below random, secureProvider
	 * and SERVER_KEY. With a null client the provider is skipped.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerHandshake(null, null, 0, 0);

	private static byte[] key(String name)
	{
		byte[] nameBytes = name.getBytes();
		byte[] key = Arrays.copyOf(nameBytes, nameBytes.length + KEY_TAIL.length);
		System.arraycopy(KEY_TAIL, 0, key, nameBytes.length, KEY_TAIL.length);
		return key;
	}

	private static byte[] hmac(byte[] data, int offset, int len, byte[] key, int keyLen)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: " + e.toString());
		}
		// Same length as a real SHA-256 result, so callers that copy 32 bytes do not fail.
		return new byte[32];
	}

	private static int getDigestOffset(byte[] handshake, int offset, int schema)
	{
		// Schema 1 reads bytes 8..11 and schema 0 reads bytes 772..775. The four-byte sum
		// (0..1020) modulo 728 places the digest. For example, bytes 1,2,3,4 under schema 1 give
		// 12 + 10 = 22. Schema 0 tops out at 776 + 727 + 32 = 1535, so the digest stays inside the
		// block.
		int base = offset + (schema > 0 ? 8 : 772);
		int sum = (handshake[base] & 0xff) + (handshake[base + 1] & 0xff) + (handshake[base + 2] & 0xff) + (handshake[base + 3] & 0xff);
		return (sum % 728) + (schema > 0 ? 12 : 776);
	}

	private static byte[] calculateDigest(byte[] handshake, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// The MAC covers the whole block with its own 32 digest bytes cut out, giving 1504 bytes.
		// The handshake needs at least offset + 1536 bytes.
		byte[] message = new byte[SIZE - 32];
		System.arraycopy(handshake, offset, message, 0, digestOffset);
		System.arraycopy(handshake, offset + digestOffset + 32, message, digestOffset, SIZE - digestOffset - 32);
		return hmac(message, 0, message.length, key, keyLen);
	}

	public static int getClientHandshakeLocation(byte[] clientHandshake, int offset)
	{
		// Schema 1 is tried first. If neither digest matches, 1 is returned anyway.
		for (int schema = 1; schema >= 0; schema--)
		{
			int digestOffset = getDigestOffset(clientHandshake, offset, schema);
			byte[] digest = calculateDigest(clientHandshake, offset, digestOffset, CLIENT_KEY, CLIENT_KEY_LEN);
			if (Arrays.equals(digest, Arrays.copyOfRange(clientHandshake, offset + digestOffset, offset + digestOffset + 32)))
				return schema;
		}
		return 1;
	}

	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// Only type 6 is handed to the provider; every other type is answered with 3.
		return clientHandshakeType == 6 ? secureProvider.getServerHandshakeType(clientHandshakeType) : 3;
	}

	private static byte[] createServerHandshake(Client client, byte[] clientHandshake, int offset, int schema)
	{
		byte[] serverHandshake = new byte[SIZE];
		random.nextBytes(serverHandshake);
		// Bytes 0..3 are zeroed and bytes 4..7 get fixed values. The rest stays random.
		serverHandshake[0] = serverHandshake[1] = serverHandshake[2] = serverHandshake[3] = 0;
		serverHandshake[4] = 3;
		serverHandshake[5] = 5;
		serverHandshake[6] = 1;
		serverHandshake[7] = 1;
		if (client != null)
			secureProvider.generateServerHandshake(serverHandshake, client, clientHandshake, offset, schema);
		int digestOffset = getDigestOffset(serverHandshake, 0, 1);
		System.arraycopy(calculateDigest(serverHandshake, 0, digestOffset, SERVER_KEY, SERVER_KEY_LEN), 0, serverHandshake, digestOffset, 32);
		return serverHandshake;
	}

	public static byte[] generateServerHandshake(Client client, byte[] clientHandshake, int offset, int schema, boolean encrypted)
	{
		return createServerHandshake(client, clientHandshake, offset, schema);
	}

	public static byte[] generateServerHandshake(byte[] clientHandshake, int offset, int schema, boolean encrypted)
	{
		// The key comes from the client's 32 digest bytes, located by the given schema and MACed
		// with the full 68-byte server key. The last 32 bytes of the reply are the MAC of the
		// first 1504 under that key.
		int digestOffset = getDigestOffset(clientHandshake, offset, schema);
		byte[] key = hmac(clientHandshake, offset + digestOffset, 32, SERVER_KEY, SERVER_KEY.length);
		byte[] serverHandshake = new byte[SIZE];
		random.nextBytes(serverHandshake);
		System.arraycopy(hmac(serverHandshake, 0, SIZE - 32, key, key.length), 0, serverHandshake, SIZE - 32, 32);
		return serverHandshake;
	}
}
