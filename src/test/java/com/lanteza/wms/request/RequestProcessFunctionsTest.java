package com.lanteza.wms.request;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.vhost.VHost;

public class RequestProcessFunctionsTest
{
	private VHost vhost;
	private IApplicationInstance appInstance;
	private Client client;

	@Before
	public void setUp()
	{
		// A fresh vhost, application instance and client per test, so shared objects from one test
		// do not reach the next.
		vhost = new VHost("so-test");
		appInstance = new Application("app", vhost).getAppInstance("inst");
		client = new Client(vhost, 11);
		client.setAppInstance(appInstance);
	}

	private static byte[] event(int type, byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(type);
		// An event is a type byte, a 4 byte big endian body length, then the body.
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	private static byte[] slot(String name, AMFData value) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF adds a 2 byte length. A null value writes the name alone, as the delete event
		// sends it.
		out.writeUTF(name);
		if (value != null)
			value.serialize(out);
		return bytes.toByteArray();
	}

	// shared object message: name, version, flags (2 = persistent), reserved, then the events
	private void process(String name, byte[]... events) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		// Version, flags and reserved are all 0, so the object is not persistent and shows up only
		// under getSharedObjects(false).
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] event : events)
			out.write(event);
		byte[] data = bytes.toByteArray();
		RequestFunction function = new RequestFunction();
		// 19 is the AMF0 shared object message type.
		function.setType(19);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		RequestProcessFunctions.processFunctions(vhost, client, Collections.singletonList(function));
	}

	@Test
	public void connectSetValueDeleteAndDisconnect() throws IOException
	{
		// Events run in order: event 1 connects the client before the two type 3 events set slots.
		process("chat", event(1, new byte[0]), event(3, slot("color", new AMFDataItem("red"))), event(3, slot("size", new AMFDataItem(12.0))));
		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("chat");
		Assert.assertNotNull(so);
		Assert.assertNull(appInstance.getSharedObjects(true).get("chat"));
		Assert.assertTrue(so.isClient(client));
		Assert.assertEquals("red", so.getProperty("color").toString());
		Assert.assertEquals(12, ((AMFDataItem)so.getProperty("size")).intValue());

		// Event 10 leaves color reading as AMF null rather than removing it, and size keeps its
		// value. Event 2 then disconnects.
		process("chat", event(10, slot("color", null)), event(2, new byte[0]));
		Assert.assertEquals(AMFData.DATA_TYPE_NULL, so.getProperty("color").getType());
		Assert.assertEquals("12", so.getProperty("size").toString());
		Assert.assertFalse(so.isClient(client));
	}

	@Test
	public void setValueOnAnObjectNotConnectedChangesNothing() throws IOException
	{
		// Without a connect event first, no object is created.
		process("other", event(3, slot("color", new AMFDataItem("red"))));
		Assert.assertNull(appInstance.getSharedObjects(false).get("other"));
	}
}
