package com.lanteza.wms.response;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.StreamUtils;

/**
 * Builds one outgoing message. The payload is preset bytes, a serialized AMF body, or raw bytes
 * that are written as is.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public void createDefaultMessage(String functionName, double transactionId)
	{
		body = new AMFDataList();
		body.add(functionName);
		body.add(transactionId);
		body.add(new AMFDataItem());
	}

	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(name);
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		// Shared-object messages choose their type from the encoding: 19 for encoding 0 and 16
		// otherwise.
		type = objectEncoding == 0 ? 19 : 16;
		bodyBytes = data;
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		// The duplicate copies from position 0 up to the limit and leaves the caller's position
		// where it was.
		ByteBuffer buffer = data.duplicate();
		buffer.rewind();
		bodyBytes = new byte[buffer.remaining()];
		buffer.get(bodyBytes);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		// A body must already exist here, so call createDefaultMessage, createSeekMessage or
		// addBody first.
		body.set(index, data);
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private int getObjectEncoding()
	{
		if (forceAMF0)
			return 0;
		// forceAMF0 overrides the encoding. Otherwise the net connection decides, and the client
		// decides when there is no net connection.
		return netConnection != null ? netConnection.getObjectEncoding() : client.getObjectEncoding();
	}

	private byte[] getPayload()
	{
		// Preset bytes take precedence over the body. With neither set this returns null, and
		// write sends nothing.
		if (bodyBytes != null || body == null)
			return bodyBytes;
		int objectEncoding = getObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		byte[] data = body.serialize(context, objectEncoding == 0 ? null : new byte[]{0});
		// The type changes only when a body is serialized. For non-zero encodings 20 becomes 17
		// and 18 becomes 15.
		if (objectEncoding != 0 && type == 20)
			type = 17;
		else if (objectEncoding != 0 && type == 18)
			type = 15;
		return data;
	}

	public int write(OutputStream out, boolean addHeader, int chunkSize)
	{
		try
		{
			// Raw bytes skip the header and chunking completely, and the body is ignored.
			if (rawBytes != null)
			{
				rawBytes.writeTo(out);
				return rawBytes.size();
			}
			byte[] data = getPayload();
			if (data == null)
				return 0;
			AMFObj obj = amfObj;
			if (obj == null)
				obj = netConnection != null ? netConnection.getResponseAMFObj(retAMFNumber) : ((Client)client).getResponseAMFObj(retAMFNumber);
			// The header carries the type, the payload length and the timecode cut down to an int.
			int len = StreamUtils.directOutput(data, new int[]{type, data.length, (int)timecode}, addHeader, src, out, obj, new byte[12], chunkSize);
			obj.setAbsTimecodeLong(timecode);
			obj.setLastSentAbsTimecode(true);
			return len;
		}
		catch (Exception e)
		{
			// On failure the error is logged and 0 bytes are reported.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}
}
