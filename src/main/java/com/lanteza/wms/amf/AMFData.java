package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import com.lanteza.util.BufferUtils;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_BYTEARRAY = 44;

	/**
	 * Untyped until a subclass sets type.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream outBuf, AMFDataContextSerialize context);

	public void deserialize(ByteBuffer inBuf)
	{
		deserialize(inBuf, createContextDeserialize());
	}

	public void serialize(DataOutputStream outBuf)
	{
		serialize(outBuf, createContextSerialize(0));
	}

	public void serialize(DataOutputStream outBuf, int targetAmfEncoding)
	{
		serialize(outBuf, createContextSerialize(targetAmfEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int targetAmfEncoding)
	{
		return serialize(createContextSerialize(targetAmfEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), context);
		return out.toByteArray();
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	/**
	 * Types before which AMFDataList writes the AMF3 switch marker when a higher target encoding
	 * is asked for.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		int dataType = data.getType();
		return dataType == DATA_TYPE_OBJECT || dataType == DATA_TYPE_MIXED_ARRAY || dataType == DATA_TYPE_ARRAY || dataType == DATA_TYPE_BYTEARRAY;
	}

	/**
	 * Reads one value. Containers and references are handled here; anything else is handed to
	 * AMFDataItem.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		// Kept so a primitive can be re-read from its marker.
		int pos = inBuf.position();
		int marker = inBuf.get() & 0xff;
		if (context.isAMF0())
		{
			switch (marker)
			{
			case 3:
				return new AMFDataObj(inBuf, context);
			case 16:
				// Typed object: skips the class name by its u16 length, then reads the body as a
				// plain object.
				inBuf.position(BufferUtils.getUnsignedShort(inBuf) + inBuf.position());
				return new AMFDataObj(inBuf, context);
			case 8:
				return new AMFDataMixedArray(inBuf, context);
			case 10:
				return new AMFDataArray(inBuf, context);
			case 7:
				// Reference: u16 index into the AMF0 object table.
				return (AMFData)context.getObject(BufferUtils.getUnsignedShort(inBuf));
			case 17:
				// One AMF3 value inside AMF0. Switching to 3 clears the AMF3 tables, and AMF0 is
				// restored after the value.
				context.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(inBuf, context);
				context.setObjectEncoding(0);
				return data;
			}
		}
		else if (marker == 9 || marker == 10)
		{
			// AMF3 9 is an array and 10 is an object.
			int header = AMF3Utils.deserializeInt(inBuf);
			// Low bit 0: reference to an object already read.
			if ((header & 1) == 0)
				return (AMFData)context.getObject(header >> 1);
			// Hands the consumed header to the constructor so it is not read twice.
			context.setIntData(header);
			if (marker == 10)
				return new AMFDataObj(inBuf, context);
			// Peeks without consuming: 1 is an empty first key, meaning no associative part, so it
			// is read as a dense array.
			return inBuf.get(inBuf.position()) == 1 ? new AMFDataArray(inBuf, context) : new AMFDataMixedArray(inBuf, context);
		}
		// Other markers rewind so AMFDataItem reads the marker itself; markers it does not know
		// throw there.
		inBuf.position(pos);
		AMFDataItem item = new AMFDataItem();
		item.deserialize(inBuf, context);
		return item;
	}
}
