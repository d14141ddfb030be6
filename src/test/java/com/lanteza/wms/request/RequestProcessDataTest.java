package com.lanteza.wms.request;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

public class RequestProcessDataTest
{
	private final VHost vhost = new VHost("test");

	// basic header (chunk type + chunk stream id) followed by the message header fields of that chunk type
	static void header(ByteArrayOutputStream out, int fmt, int csid, long timestamp, int size, int type, int streamId)
	{
		// Chunk stream ids below 64 fit in the first byte. Ids 64 to 319 take a second byte
		// holding id - 64, with the low bits 0. Larger ids set the low bits to 1 and write id - 64
		// in two bytes, low byte first: 834 gives 0x02, 0x03.
		if (csid < 64)
			out.write((fmt << 6) | csid);
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((csid - 64) & 0xff);
			out.write((csid - 64) >> 8);
		}
		// Timestamps of 0xffffff and above are sent as 0xffffff in the header, with the full value
		// in four bytes after it.
		boolean extended = timestamp >= 0xffffff;
		// Types 0 to 2 carry a timestamp (a delta for 1 and 2), types 0 and 1 carry size and type,
		// and only type 0 carries the stream id. Type 3 has only the basic header.
		if (fmt <= 2)
			write(out, extended ? 0xffffff : timestamp, 3);
		if (fmt <= 1)
		{
			write(out, size, 3);
			out.write(type);
		}
		if (fmt == 0)
		{
			// The stream id is little endian, unlike the other fields.
			for (int i = 0; i < 4; i++)
				out.write(streamId >> (8 * i));
		}
		if (extended)
			write(out, timestamp, 4);
	}

	static void write(ByteArrayOutputStream out, long value, int len)
	{
		// Big endian, the lowest len bytes of value.
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)));
	}

	// a whole message: first chunk with a type 0 header, then type 3 chunks every chunkSize bytes
	static void message(ByteArrayOutputStream out, int csid, long timestamp, int type, int streamId, byte[] data, int chunkSize)
	{
		header(out, 0, csid, timestamp, data.length, type, streamId);
		// Empty data writes the type 0 header only. Every chunk after the first gets a one byte
		// type 3 header.
		for (int pos = 0; pos < data.length; pos += chunkSize)
		{
			if (pos > 0)
				header(out, 3, csid, 0, 0, 0, 0);
			out.write(data, pos, Math.min(chunkSize, data.length - pos));
		}
	}

	static byte[] connectCommand()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		// 200 padding characters push the command past 128 bytes, so it needs more than one chunk.
		obj.put("tcUrl", "rtmp://localhost/live/" + "x".repeat(200));
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		return list.serialize();
	}

	static List<RequestFunction> process(VHost vhost, Client client, byte[] bytes, int offset, int len)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// Only complete messages are added to functions; a partial one waits in the client for the
		// next call.
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), offset, len, functions);
		return functions;
	}

	private List<RequestFunction> process(Client client, byte[] bytes)
	{
		return process(vhost, client, bytes, 0, bytes.length);
	}

	private static void assertConnect(RequestFunction function)
	{
		// 0x14 is the AMF0 command message type. getWmsNumber reports the chunk stream id.
		Assert.assertEquals(0x14, function.getType());
		Assert.assertEquals(3, function.getWmsNumber());
		Assert.assertFalse(function.isPartial());
		AMFDataList msg = function.getMessage();
		Assert.assertEquals("connect", msg.getString(0));
		Assert.assertEquals(1, msg.getInt(1));
		Assert.assertEquals("live", msg.getObject(2).getString("app"));
		Assert.assertTrue(msg.getObject(2).getString("tcUrl").endsWith("xxx"));
	}

	@Test
	public void commandMessageInChunksOf128()
	{
		byte[] data = connectCommand();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message(out, 3, 0, 0x14, 0, data, 128);
		List<RequestFunction> functions = process(new Client(vhost, 1), out.toByteArray());
		Assert.assertEquals(1, functions.size());
		Assert.assertArrayEquals(data, functions.get(0).getData());
		assertConnect(functions.get(0));
	}

	@Test
	public void messageSplitAcrossReadsAtAnyByte()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message(out, 3, 0, 0x14, 0, connectCommand(), 128);
		byte[] bytes = out.toByteArray();
		// At every split point the first part must yield nothing and leave enough state in the
		// client for the rest to finish the message.
		for (int split = 1; split < bytes.length; split++)
		{
			Client client = new Client(vhost, 1);
			Assert.assertEquals("split " + split, 0, process(vhost, client, bytes, 0, split).size());
			List<RequestFunction> functions = process(vhost, client, bytes, split, bytes.length - split);
			Assert.assertEquals("split " + split, 1, functions.size());
			assertConnect(functions.get(0));
		}
	}

	@Test
	public void headerTypesReuseFieldsOfThePreviousMessage()
	{
		Client client = new Client(vhost, 1);
		// AMF0 string marker 2, length 1, then 'a'.
		byte[] one = new AMFDataList(new byte[]{2, 0, 1, 'a'}).serialize();
		byte[] two = new AMFDataList(new byte[]{2, 0, 2, 'b', 'b'}).serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message(out, 5, 1000, 0x14, 0, one, 128);
		Assert.assertEquals(1, process(client, out.toByteArray()).size());
		// Per chunk stream state, keyed by chunk stream id 5.
		AMFObj obj = (AMFObj)client.getReqAMFObjs().get(5);
		Assert.assertEquals(1000, obj.getAbsTimecode());

		// type 1: timestamp delta, new size and type, same stream
		out.reset();
		header(out, 1, 5, 40, two.length, 0x14, 0);
		out.write(two, 0, two.length);
		List<RequestFunction> functions = process(client, out.toByteArray());
		Assert.assertEquals("bb", functions.get(0).getMessage().getString(0));
		// 1000 + 40.
		Assert.assertEquals(1040, obj.getAbsTimecode());

		// type 2: only a timestamp delta; type 3: nothing, the delta repeats
		out.reset();
		header(out, 2, 5, 30, 0, 0, 0);
		out.write(two, 0, two.length);
		header(out, 3, 5, 0, 0, 0, 0);
		out.write(two, 0, two.length);
		functions = process(client, out.toByteArray());
		Assert.assertEquals(2, functions.size());
		// 1040 + 30 from type 2, then + 30 again from type 3.
		Assert.assertEquals(1100, obj.getAbsTimecode());
		Assert.assertEquals(0x14, functions.get(1).getType());
		Assert.assertArrayEquals(two, functions.get(1).getData());
	}

	@Test
	public void extendedChunkStreamIdsAndTimestamp()
	{
		byte[] data = new AMFDataList(new byte[]{2, 0, 1, 'a'}).serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 264 takes the two byte form (264 - 64 = 200) and 834 the three byte one. 0x1234567 is
		// above 0xffffff, so the timestamp is extended.
		message(out, 64 + 200, 0x1234567, 0x14, 0, data, 128);
		message(out, 64 + 0x0302, 5, 0x14, 0, data, 128);
		Client client = new Client(vhost, 1);
		List<RequestFunction> functions = process(client, out.toByteArray());
		Assert.assertEquals(2, functions.size());
		Assert.assertEquals(264, functions.get(0).getWmsNumber());
		Assert.assertEquals(64 + 0x0302, functions.get(1).getWmsNumber());
		Assert.assertEquals(0x1234567, ((AMFObj)client.getReqAMFObjs().get(264)).getAbsTimecode());
		Assert.assertEquals("a", functions.get(1).getMessage().getString(0));
	}

	@Test
	public void controlMessagesSetChunkSizeAndBufferTime()
	{
		Client client = new Client(vhost, 1);
		byte[] command = connectCommand();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Set chunk size 0x1000 = 4096. The command below is sent as one 4096 byte chunk, so it
		// only parses if the new size has taken effect.
		message(out, 2, 0, 0x01, 0, new byte[]{0, 0, 0x10, 0}, 128);
		// user control event 3 (set buffer length) for stream 0: 2500 ms
		message(out, 2, 0, 0x04, 0, new byte[]{0, 3, 0, 0, 0, 0, 0, 0, 0x09, (byte)0xc4}, 128);
		// acknowledgement: read and dropped
		message(out, 2, 0, 0x03, 0, new byte[]{0, 0, 0x10, 0}, 128);
		message(out, 3, 0, 0x14, 0, command, 4096);
		List<RequestFunction> functions = process(client, out.toByteArray());
		Assert.assertEquals(4096, client.getReceiveChunkSize());
		Assert.assertEquals(2500, client.getBufferTime());
		Assert.assertEquals(1, functions.size());
		assertConnect(functions.get(0));
	}

	@Test
	public void setBufferLengthOfAStreamBecomesACommand()
	{
		Client client = new Client(vhost, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Event 3 for stream 1 with 0x0bb8 = 3000 ms. For a nonzero stream it is handed on as a
		// command from source 1 with the length as the fourth item, and the client's own buffer
		// time stays 0.
		message(out, 2, 0, 0x04, 0, new byte[]{0, 3, 0, 0, 0, 1, 0, 0, 0x0b, (byte)0xb8}, 128);
		List<RequestFunction> functions = process(client, out.toByteArray());
		Assert.assertEquals(1, functions.size());
		Assert.assertEquals(0x14, functions.get(0).getType());
		Assert.assertEquals(1, functions.get(0).getSrc());
		AMFDataList msg = functions.get(0).getMessage();
		Assert.assertEquals(4, msg.size());
		Assert.assertEquals(3000, msg.getInt(3));
		Assert.assertEquals(0, client.getBufferTime());
	}
}
