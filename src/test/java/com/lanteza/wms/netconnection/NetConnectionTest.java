package com.lanteza.wms.netconnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

public class NetConnectionTest
{
	private static byte[] service(NetConnection conn, byte[] data)
	{
		// null data means no request: the adapter only writes, as for the opening C0 + C1.
		RtmpRequestMessage req = null;
		if (data != null)
		{
			req = new RtmpRequestMessage();
			req.setType(RtmpRequestMessage.REQTYPE_SEND);
			req.setBody(ByteBuffer.wrap(data));
			req.setContentLength(data.length);
		}
		RtmpResponseMessage resp = new RtmpResponseMessage("test");
		NetConnectionAdapter.service(conn, req, resp);
		ByteBuffer body = resp.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void handshakeThenServerMessages()
	{
		NetConnection conn = new NetConnection(new Application("app", new VHost("test")).getAppInstance("inst"), 1);
		final boolean[] handshakeDone = new boolean[1];
		conn.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection c, RequestFunction function, AMFDataList params)
			{
				handshakeDone[0] = true;
			}
		});

		// C0 + C1: version 3, time and zero fields
		byte[] c0c1 = service(conn, null);
		// 1 version byte + 1536 byte C1.
		Assert.assertEquals(1537, c0c1.length);
		Assert.assertEquals(3, c0c1[0]);
		Assert.assertArrayEquals(new byte[8], Arrays.copyOfRange(c0c1, 1, 9));

		byte[] s1 = new byte[1536];
		byte[] s2 = new byte[1536];
		// Fixed seeds keep S1 and S2 the same on every run.
		new Random(1).nextBytes(s1);
		new Random(2).nextBytes(s2);
		// Chunk stream 2, timestamp 0, length 4, type 1 (set chunk size), stream 0, body 0x1000 =
		// 4096.
		byte[] setChunkSize = {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0};
		// Type 4 user control, event 6 (ping request) with timestamp 100.
		byte[] pingRequest = {0x02, 0, 0, 0, 0, 0, 6, 0x04, 0, 0, 0, 0, 0, 6, 0, 0, 0, 100};
		byte[] in = concat(new byte[]{3}, s1, s2, setChunkSize, pingRequest);

		// S0 + S1 + S2 arrive in two reads: nothing is answered before all are there
		Assert.assertEquals(0, service(conn, Arrays.copyOf(in, 1000)).length);
		Assert.assertFalse(conn.isHandshakeDone());
		byte[] c2 = service(conn, Arrays.copyOfRange(in, 1000, in.length));
		Assert.assertTrue(conn.isHandshakeDone());
		Assert.assertTrue(handshakeDone[0]);
		// C2 echoes S1
		Assert.assertArrayEquals(s1, Arrays.copyOf(c2, 1536));

		// the messages after the handshake were read: chunk size set, ping answered with a pong after C2
		Assert.assertEquals(4096, conn.getReceiveChunkSize());
		// Event 7, the ping response, echoes timestamp 100.
		Assert.assertArrayEquals(new byte[]{0x02, 0, 0, 0, 0, 0, 6, 0x04, 0, 0, 0, 0, 0, 7, 0, 0, 0, 100}, Arrays.copyOfRange(c2, 1536, c2.length));
	}

	@Test
	public void callIsWrittenAsCommand()
	{
		NetConnection conn = new NetConnection(null, 1);
		conn.call("doSomething", new INetConnectionCallResult()
		{
			public void onResult(INetConnection c, RequestFunction function, AMFDataList params)
			{
			}
		}, "text", 2);
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		conn.getRespFunctions().output(out, conn.getSendChunkSize());
		byte[] bytes = out.toByteArray();
		// Byte 7 of a type 0 chunk header is the message type; 20 is an AMF0 command.
		Assert.assertEquals(20, bytes[7]);
		// The AMF body starts after the 12 byte chunk header and fits in one chunk.
		AMFDataList msg = new AMFDataList(bytes, 12, bytes.length - 12);
		Assert.assertEquals("doSomething", msg.getString(0));
		// The transaction id is assigned by the connection, so only its sign is checked.
		Assert.assertTrue(msg.getDouble(1) > 0);
		Assert.assertEquals("text", msg.getString(3));
		Assert.assertEquals(2, msg.getInt(4));
	}
}
