package com.lanteza.wms.sharedobject;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.StreamTestEnv;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Assert;
import org.junit.Test;

public class SharedObjectTest
{
	// the size of a changed slot's event covers its name in bytes, as written, not in characters
	@Test
	public void slotEventSizeCoversANonAsciiSlotName() throws Exception
	{
		StreamTestEnv env = new StreamTestEnv();
		Client client = new Client(env.vhost, 1);
		client.setAppInstance(env.appInstance);
		SharedObject so = new SharedObject("room", false, null);
		so.addClient(client);
		so.setProperty("caf\u00e9", "x");

		so.getClientUpdates(client);
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] bytes = out.toByteArray();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 12, bytes.length - 12));
		Assert.assertEquals("room", in.readUTF());
		in.skipBytes(12);
		Assert.assertEquals(4, in.readByte());
		int size = in.readInt();
		Assert.assertEquals(in.available(), size);
		Assert.assertEquals("caf\u00e9", in.readUTF());
	}
}
