package com.lanteza.wms.request;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMF3Utils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class RequestProcessFunctions
{
	/**
	 * Runs each complete function in list order and skips partial ones. An exception in one
	 * function is logged, and the loop goes on with the next.
	 */
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Object item : functions)
		{
			RequestFunction function = (RequestFunction)item;
			if (function.isPartial())
				continue;
			try
			{
				int type = function.getType();
				// Each pair names one kind of message in two forms: 20, 19 and 18 are the
				// encoding-0 forms, and 17, 16 and 15 are the non-zero-encoding forms that
				// ResponseFunction uses.
				if (type == 20 || type == 17)
					processCommand(vhost, client, function);
				else if (type == 19 || type == 16)
					processSharedObject(client, function);
				else if ((type == 18 || type == 15) && function.getSrc() > 0 && client.getAppInstance() != null)
				{
					IMediaStream stream = client.getAppInstance().getStreams().getStream(client, function.getSrc());
					if (stream != null)
						stream.handleCallback(function);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + e.toString());
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList msg = function.getMessage();
		// A command needs a string name and a second element, which is read as the transaction id.
		if (msg == null || msg.size() < 2 || msg.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String cmd = msg.getString(0);
		IApplicationInstance appInstance = client.getAppInstance();
		// Ids at or above RESULTINDEX_SERVER2CLIENT answer server-initiated calls. With no app
		// instance, any other command is a connect attempt. Otherwise module functions get the
		// first try and components the second.
		if (msg.getDouble(1) >= ClientCallResults.RESULTINDEX_SERVER2CLIENT)
			client.getCallResults().handleResult(client, function, msg);
		else if (appInstance == null)
			ModuleConnect.connect(vhost, client, function, msg);
		else if (!appInstance.getModFunctions().invoke(cmd, client, function, msg))
			appInstance.getModFunctions().invokeComponent(cmd, client, function, msg);
	}

	/**
	 * Reads an unsigned 16-bit length and then that many bytes as a UTF string.
	 */
	private static String readString(ByteBuffer buffer)
	{
		return AMF3Utils.readUTF(buffer, BufferUtils.getUnsignedShort(buffer));
	}

	private static void processSharedObject(Client client, RequestFunction function)
	{
		if (client.getAppInstance() == null)
			return;
		byte[] data = function.getData();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// A type-16 payload may begin with one extra zero byte, so it is skipped to put the name
		// at the start.
		if (function.getType() == 16 && data.length > 0 && data[0] == 0)
			buffer.get();
		String name = readString(buffer);
		// The header is the name and then three ints. Only bit value 2 of the second int is used,
		// and it sets persistence.
		buffer.getInt();
		boolean persistent = (buffer.getInt() & 2) != 0;
		buffer.getInt();
		AMFDataContextDeserialize context = new AMFDataContextDeserialize();
		// Each event starts with a 1-byte type and a 4-byte length, so fewer than 5 bytes left
		// cannot hold another event.
		while (buffer.remaining() >= 5)
		{
			int eventType = buffer.get() & 0xff;
			int eventLen = buffer.getInt();
			// Moving to eventEnd after the switch skips unknown types and any bytes a case did not
			// read.
			int eventEnd = buffer.position() + eventLen;
			switch (eventType)
			{
			case 1:
				SharedObjectActions.connect(client, name, persistent, context);
				break;
			case 2:
				SharedObjectActions.disconnect(client, name, persistent, context);
				break;
			case 3:
				String slotName = readString(buffer);
				// The value is every byte after the slot name up to the end of the event.
				SharedObjectActions.setValue(client, name, persistent, slotName, Arrays.copyOfRange(data, buffer.position(), eventEnd), context);
				break;
			case 6:
				buffer.get();
				String handlerName = readString(buffer);
				SharedObjectActions.send(client, name, persistent, handlerName, Arrays.copyOfRange(data, buffer.position(), eventEnd), context);
				break;
			case 10:
				SharedObjectActions.delete(client, name, persistent, readString(buffer), context);
				break;
			}
			buffer.position(eventEnd);
		}
	}
}
