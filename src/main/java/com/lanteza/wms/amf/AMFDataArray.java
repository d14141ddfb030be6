package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(inBuf, context);
	}

	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		return items.remove(index);
	}

	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		boolean amf0 = context.isAMF0();
		// AMF0 uses a 4-byte count. AMF3 uses the U29 header >> 1, taking the header already read
		// by deserializeInnerObject when one is pending; the >> 1 applies only to the AMF3 branch.
		int count = amf0 ? inBuf.getInt() : (context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(inBuf)) >> 1;
		// Registered before the items are read so nested references to this array get the right
		// index.
		context.addObject(this);
		// AMF3 associative part: key and value pairs up to an empty key; the values are parsed to
		// advance the buffer and are not kept.
		while (!amf0 && AMF3Utils.deserializeString(inBuf, context).length() > 0)
			AMFData.deserializeInnerObject(inBuf, context);
		for (int i = 0; i < count; i++)
			items.add(AMFData.deserializeInnerObject(inBuf, context));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(10);
				out.writeInt(items.size());
			}
			else
			{
				out.write(9);
				// The first sight of this instance registers it; a repeat is written as a
				// back-reference.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// Header is count << 1 | 1, so 3 items give 7; an empty associative part follows.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData data : items)
				data.serialize(out, context);
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, and the output may hold a partial value.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
