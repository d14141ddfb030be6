package com.lanteza.wms.request;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class RequestConnectHandshakeTest
{
	private static final String VHOST = "handshake-test";

	private static byte[] key(String name) throws Exception
	{
		// Reads the private static key array by reflection, so the test signs and checks with the
		// handler's own keys.
		Field field = RequestConnectHandshake.class.getDeclaredField(name);
		field.setAccessible(true);
		return (byte[])field.get(null);
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
		mac.update(data, offset, len);
		return mac.doFinal();
	}

	// digest over the 1536 bytes without the 32 digest bytes
	private static byte[] digest(byte[] handshake, int digestOffset, byte[] key, int keyLen) throws Exception
	{
		// 1504 bytes: the part before the digest, then the part after it, with the 32 digest bytes
		// left out.
		byte[] message = new byte[1536 - 32];
		System.arraycopy(handshake, 0, message, 0, digestOffset);
		System.arraycopy(handshake, digestOffset + 32, message, digestOffset, 1536 - digestOffset - 32);
		return hmac(key, keyLen, message, 0, message.length);
	}

	private static int digestOffset(byte[] handshake, int schema)
	{
		// Four bytes at the base are summed mod 728, and the digest starts 4 bytes past the base.
		// Bytes 1, 2, 3, 4 at base 8 give 10 + 12 = 22. Schema 1 offsets run 12 to 739 and schema
		// 0 offsets 776 to 1503, so all 32 bytes stay inside 1536.
		int base = schema == 1 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += handshake[base + i] & 0xff;
		return sum % 728 + base + 4;
	}

	private static byte[] clientHandshake(int schema, Random random) throws Exception
	{
		byte[] c1 = new byte[1536];
		random.nextBytes(c1);
		// A nonzero byte 4 marks a versioned client. With 0 the server echoes C1 as S2 instead of
		// signing it.
		c1[4] = 9;
		int offset = digestOffset(c1, schema);
		// C1 is signed with the first 30 bytes of CLIENT_KEY; S1 is checked with the first 36
		// bytes of SERVER_KEY.
		System.arraycopy(digest(c1, offset, key("CLIENT_KEY"), 30), 0, c1, offset, 32);
		return c1;
	}

	private static byte[] handshake(byte c0, byte[] c1) throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		Client client = (Client)vhost.getClient(-1, true);
		// The C0 type byte followed by the 1536 byte C1.
		byte[] body = new byte[1537];
		body[0] = c0;
		System.arraycopy(c1, 0, body, 1, 1536);
		RtmpRequestMessage req = new RtmpRequestMessage(null, VHOST, 1, false);
		req.setBody(ByteBuffer.wrap(body));
		req.setContentLength(body.length);
		req.setClientId(client.getClientId());
		req.setType(RtmpRequestMessage.REQTYPE_SEND);
		RtmpResponseMessage resp = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(req, resp);
		ByteBuffer out = resp.getBody();
		byte[] bytes = new byte[out.remaining()];
		out.get(bytes);
		return bytes;
	}

	private static void assertServerDigest(byte[] s1) throws Exception
	{
		int offset = digestOffset(s1, 1);
		Assert.assertArrayEquals(digest(s1, offset, key("SERVER_KEY"), 36), Arrays.copyOfRange(s1, offset, offset + 32));
	}

	@Test
	public void serverAnswersWithSignedS1AndS2() throws Exception
	{
		Random random = new Random(7);
		// Both schemas are run, so the server has to find the client digest at either offset.
		for (int schema = 0; schema <= 1; schema++)
		{
			byte[] c1 = clientHandshake(schema, random);
			byte[] s = handshake((byte)3, c1);
			// S0, S1 and S2 make 1 + 2 * 1536 = 3073 bytes.
			Assert.assertEquals(1 + 1536 * 2, s.length);
			Assert.assertEquals(3, s[0]);
			assertServerDigest(Arrays.copyOfRange(s, 1, 1537));
			// S2 is signed with a key made from the client's digest
			byte[] s2 = Arrays.copyOfRange(s, 1537, 3073);
			byte[] serverKey = key("SERVER_KEY");
			// The S2 key is the HMAC of the 32 client digest bytes under the whole SERVER_KEY. The
			// last 32 bytes of S2 sign its first 1504.
			byte[] s2Key = hmac(serverKey, serverKey.length, c1, digestOffset(c1, schema), 32);
			Assert.assertArrayEquals("schema " + schema, hmac(s2Key, 32, s2, 0, 1536 - 32), Arrays.copyOfRange(s2, 1536 - 32, 1536));
		}
	}

	@Test
	public void clientWithoutVersionGetsItsHandshakeEchoed() throws Exception
	{
		byte[] c1 = new byte[1536];
		new Random(3).nextBytes(c1);
		c1[4] = 0;
		byte[] s = handshake((byte)3, c1);
		assertServerDigest(Arrays.copyOfRange(s, 1, 1537));
		Assert.assertArrayEquals(c1, Arrays.copyOfRange(s, 1537, 3073));
	}

	@Test
	public void encryptedHandshakeKeepsItsType() throws Exception
	{
		byte[] s = handshake((byte)6, clientHandshake(1, new Random(5)));
		Assert.assertEquals(1 + 1536 * 2, s.length);
		// The type 6 from C0 comes back in S0, not 3.
		Assert.assertEquals(6, s[0]);
		assertServerDigest(Arrays.copyOfRange(s, 1, 1537));
	}
}
