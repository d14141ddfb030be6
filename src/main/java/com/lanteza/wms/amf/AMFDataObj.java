package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Keyed object whose order list keeps first-insertion order. members and order must hold the same
 * keys.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(inBuf, context);
	}

	/**
	 * Returns the live map, so changes made through it bypass order.
	 */
	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	/**
	 * Returns a copy, so changes to it do not affect this object.
	 */
	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return order.get(index);
	}

	public AMFData get(int index)
	{
		return members.get(order.get(index));
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	/**
	 * Throws ClassCastException when the member is not an AMFDataObj.
	 */
	public AMFDataObj getObject(String key)
	{
		return (AMFDataObj)members.get(key);
	}

	public String getString(String key)
	{
		AMFData data = members.get(key);
		return data == null ? null : data.toString();
	}

	/**
	 * Missing keys and non-item values give 0.
	 */
	public double getDouble(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	/**
	 * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
	 */
	public int getInt(String key)
	{
		return (int)getDouble(key);
	}

	/**
	 * Replacing an existing key keeps its position in order.
	 */
	public void put(String key, AMFData value)
	{
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	/**
	 * Peeks without consuming. The byte is taken only when it is the end marker 9.
	 */
	protected boolean isObjEnd(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		if (inBuf.get(inBuf.position()) != 9)
			return false;
		inBuf.get();
		return true;
	}

	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		if (context.isAMF0())
		{
			context.addObject(this);
			while (inBuf.remaining() >= 3)
			{
				int len = BufferUtils.getUnsignedShort(inBuf);
				if (len == 0 && isObjEnd(inBuf, context))
					return;
				String key = AMF3Utils.readUTF(inBuf, len);
				put(key, AMFData.deserializeInnerObject(inBuf, context));
			}
			return;
		}
		// With header bit 2 set the traits are inline: member count in bits 4 and up, bit 8
		// dynamic, bit 4 externalizable. Otherwise bits 2 and up index traits read earlier.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(inBuf);
		// Registered before members are read, so nested references to this object resolve.
		context.addObject(this);
		Object[] traits;
		if ((header & 2) == 0)
			traits = context.getTraits(header >> 2);
		else
		{
			String[] names = new String[header >> 4];
			// Traits layout is sealed names, dynamic flag, externalizable flag.
			traits = new Object[]{names, Boolean.valueOf((header & 8) != 0), Boolean.valueOf((header & 4) != 0)};
			// The class name is read and discarded.
			AMF3Utils.deserializeString(inBuf, context);
			for (int i = 0; i < names.length; i++)
				names[i] = AMF3Utils.deserializeString(inBuf, context);
			context.addTraits(traits);
		}
		if (((Boolean)traits[2]).booleanValue())
			throw new IllegalStateException("AMF3 externalizable object");
		for (String name : (String[])traits[0])
			put(name, AMFData.deserializeInnerObject(inBuf, context));
		// Dynamic members end at an empty key.
		while (((Boolean)traits[1]).booleanValue())
		{
			String key = AMF3Utils.deserializeString(inBuf, context);
			if (key.length() == 0)
				break;
			put(key, AMFData.deserializeInnerObject(inBuf, context));
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(3);
				for (String key : order)
				{
					byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
					out.writeShort(keyBytes.length);
					out.write(keyBytes);
					members.get(key).serialize(out, context);
				}
				out.writeShort(0);
				out.write(9);
				return;
			}
			out.write(10);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(out, ref << 1);
				return;
			}
			// 0x0b means inline traits, dynamic, no sealed members, so every key is written as a
			// dynamic pair.
			AMF3Utils.serializeInt(out, 0x0b);
			// Empty class name.
			AMF3Utils.serializeZeroLengthString(out);
			for (String key : order)
			{
				context.writeString(out, key);
				members.get(key).serialize(out, context);
			}
			AMF3Utils.serializeZeroLengthString(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuilder out = new StringBuilder("{");
		for (String key : order)
			out.append(out.length() > 1 ? ", " : "").append(key).append(": ").append(members.get(key));
		return out.append("}").toString();
	}
}
