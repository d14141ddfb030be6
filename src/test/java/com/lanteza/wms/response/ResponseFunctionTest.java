package com.lanteza.wms.response;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.vhost.VHost;

public class ResponseFunctionTest
{
	private final VHost vhost = new VHost("test");

	private static ResponseFunction result(Client client)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", "status");
		// 300 characters spread the body over several 128 byte chunks.
		info.put("description", "d".repeat(300));
		ResponseFunction function = new ResponseFunction(client);
		function.createDefaultMessage("_result", 1.0);
		function.addBody(info);
		function.setSrc(1);
		// This is below 0xffffff, so the header needs no extended timestamp.
		function.setTimecode(0x123456);
		return function;
	}

	private List<RequestFunction> readBack(byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, new Client(vhost, 2), ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		return functions;
	}

	@Test
	public void writeCommandAsChunks()
	{
		Client client = new Client(vhost, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = result(client).write(out, true, 128);
		byte[] bytes = out.toByteArray();
		// write returns the number of bytes it wrote.
		Assert.assertEquals(bytes.length, len);
		// Payload size is the total minus the 12 byte type 0 header minus one type 3 byte per
		// further chunk. With 319 bytes in all: 307 - 306 / 129 = 305.
		int size = bytes.length - 12 - (bytes.length - 12 - 1) / 129;
		// type 0 header on chunk stream 3: timestamp, size, type 20, stream id 1 (little endian)
		Assert.assertArrayEquals(new byte[]{3, 0x12, 0x34, 0x56, 0, (byte)(size >> 8), (byte)size, 20, 1, 0, 0, 0}, java.util.Arrays.copyOf(bytes, 12));
		// 0xc3 is a type 3 header on chunk stream 3, placed after each 128 payload bytes.
		Assert.assertEquals((byte)0xc3, bytes[12 + 128]);
		Assert.assertEquals((byte)0xc3, bytes[12 + 128 + 129]);

		// Reading back through the request parser checks that writer and reader agree on chunking.
		List<RequestFunction> functions = readBack(bytes);
		Assert.assertEquals(1, functions.size());
		Assert.assertEquals(1, functions.get(0).getSrc());
		AMFDataList msg = functions.get(0).getMessage();
		Assert.assertEquals("_result", msg.getString(0));
		Assert.assertEquals(1, msg.getInt(1));
		// The body from addBody is the fourth item of the message.
		Assert.assertEquals(300, msg.getObject(3).getString("description").length());
	}

	@Test
	public void amf3ClientGetsCommandType17()
	{
		Client client = new Client(vhost, 1);
		client.setObjectEncoding(3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result(client).write(out, true, 128);
		byte[] bytes = out.toByteArray();
		// Byte 7 of the type 0 header is the message type. The AMF3 command payload starts with a
		// 0 byte.
		Assert.assertEquals(17, bytes[7]);
		Assert.assertEquals(0, bytes[12]);
		RequestFunction function = readBack(bytes).get(0);
		Assert.assertEquals(17, function.getType());
		Assert.assertEquals("status", function.getMessage().getObject(3).getString("level"));
	}

	@Test
	public void rawBytesAreWrittenAsTheyAre()
	{
		ResponseFunction function = new ResponseFunction(new Client(vhost, 1));
		function.addBytes(new byte[]{0x02, 0, 0, 0});
		function.addBytes(new byte[]{1});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Raw bytes get no chunk header: 5 payload bytes, 5 written.
		Assert.assertEquals(5, function.write(out, true, 128));
		Assert.assertArrayEquals(new byte[]{0x02, 0, 0, 0, 1}, out.toByteArray());
	}
}
