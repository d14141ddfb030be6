package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A single AMF value: number, boolean, string, date, XML, byte array, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	/**
	 * A null argument gives a null item rather than a string.
	 */
	public AMFDataItem(String value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
	}

	public AMFDataItem(double value)
	{
		this.value = Double.valueOf(value);
		type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public AMFDataItem(Date value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
	}

	public AMFDataItem(byte[] value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Numeric view of any value: booleans give 1 or 0, dates epoch ms, strings are parsed
	 * (unparseable gives 0), and anything else, null included, gives 0.
	 */
	private double number()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		try
		{
			return value instanceof String ? Double.parseDouble((String)value) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public double doubleValue()
	{
		return number();
	}

	public float floatValue()
	{
		return (float)number();
	}

	/**
	 * long and int casts saturate at their limits and turn NaN into 0.
	 */
	public long longValue()
	{
		return (long)number();
	}

	public int intValue()
	{
		return (int)number();
	}

	/**
	 * short and byte casts go through int and wrap: 70000.0 gives 4464 as a short.
	 */
	public short shortValue()
	{
		return (short)number();
	}

	public byte byteValue()
	{
		return (byte)number();
	}

	/**
	 * For strings only "true" in any case is true, so "1" is false; other values are true when not
	 * 0.
	 */
	public boolean booleanValue()
	{
		if (value instanceof String)
			return Boolean.parseBoolean((String)value);
		return number() != 0;
	}

	public String toString()
	{
		// Whole doubles print without a decimal point: 3.0 gives "3" and 2.5 gives "2.5";
		// infinities and NaN fall through.
		if (value instanceof Double && number() == Math.rint(number()) && !Double.isInfinite(number()))
			return Long.toString(longValue());
		if (value instanceof byte[])
			return BufferUtils.encodeHexString((byte[])value);
		return String.valueOf(value);
	}

	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize context)
	{
		int marker = inBuf.get() & 0xff;
		// Cleared first so marker-only types leave no stale value.
		value = null;
		if (context.isAMF0())
		{
			switch (marker)
			{
			// AMF0 markers.
			case 0:
				set(DATA_TYPE_NUMBER, Double.valueOf(inBuf.getDouble()));
				break;
			case 1:
				set(DATA_TYPE_BOOLEAN, Boolean.valueOf(inBuf.get() != 0));
				break;
			// u16 length prefix; marker 12 carries a u32 length.
			case 2:
				set(DATA_TYPE_STRING, AMF3Utils.readUTF(inBuf, BufferUtils.getUnsignedShort(inBuf)));
				break;
			case 12:
				set(DATA_TYPE_STRING, AMF3Utils.readUTF(inBuf, inBuf.getInt()));
				break;
			case 15:
				set(DATA_TYPE_XML, AMF3Utils.readUTF(inBuf, inBuf.getInt()));
				break;
			// Epoch ms as a double, then a 2-byte timezone field that is read and dropped.
			case 11:
				set(DATA_TYPE_DATE, new Date((long)inBuf.getDouble()));
				inBuf.getShort();
				break;
			case 5:
				type = DATA_TYPE_NULL;
				break;
			// Markers 6 and 13 both read as undefined.
			case 6:
			case 13:
				type = DATA_TYPE_UNDEFINED;
				break;
			default:
				// The marker has already been consumed when this throws.
				throw new IllegalStateException("AMF0 marker: " + marker);
			}
			return;
		}
		// AMF3 markers.
		switch (marker)
		{
		case 0:
			type = DATA_TYPE_UNDEFINED;
			break;
		case 1:
			type = DATA_TYPE_NULL;
			break;
		// 2 is false and 3 is true.
		case 2:
		case 3:
			set(DATA_TYPE_BOOLEAN, Boolean.valueOf(marker == 3));
			break;
		case 4:
			// U29 is unsigned; shifting left 3 and then arithmetic right 3 sign-extends bit 28, so
			// 0x1FFFFFFF gives -1.
			int intValue = AMF3Utils.deserializeInt(inBuf);
			set(DATA_TYPE_NUMBER, Double.valueOf((intValue << 3) >> 3));
			break;
		case 5:
			set(DATA_TYPE_NUMBER, Double.valueOf(inBuf.getDouble()));
			break;
		case 6:
			set(DATA_TYPE_STRING, AMF3Utils.deserializeString(inBuf, context));
			break;
		case 7:
		case 8:
		case 11:
		case 12:
			// These types share the object reference table.
			int header = AMF3Utils.deserializeInt(inBuf);
			if ((header & 1) == 0)
			{
				// Copies the earlier item's type and value; the value is shared, so a byte array
				// is aliased.
				AMFDataItem ref = (AMFDataItem)context.getObject(header >> 1);
				set(ref.type, ref.value);
				break;
			}
			// Registered as soon as it is known to be inline, before its body, keeping table
			// order.
			context.addObject(this);
			// A date header carries no length; its bits above the flag are not used.
			if (marker == 8)
				set(DATA_TYPE_DATE, new Date((long)inBuf.getDouble()));
			else if (marker == 12)
			{
				// Length is header >> 1 bytes.
				byte[] bytes = new byte[header >> 1];
				inBuf.get(bytes);
				set(DATA_TYPE_BYTEARRAY, bytes);
			}
			else
				set(DATA_TYPE_XML, AMF3Utils.readUTF(inBuf, header >> 1));
			break;
		default:
			throw new IllegalStateException("AMF3 marker: " + marker);
		}
	}

	private void set(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				switch (type)
				{
				case DATA_TYPE_NUMBER:
					out.write(0);
					out.writeDouble(number());
					break;
				case DATA_TYPE_BOOLEAN:
					out.write(1);
					out.write(booleanValue() ? 1 : 0);
					break;
				case DATA_TYPE_STRING:
				case DATA_TYPE_XML:
					byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
					// A string over 65535 UTF-8 bytes uses long-string marker 12 with a u32
					// length; XML always uses 15 with a u32 length. A 70000-byte string gets 12.
					if (type == DATA_TYPE_STRING && bytes.length <= 0xffff)
					{
						out.write(2);
						out.writeShort(bytes.length);
					}
					else
					{
						out.write(type == DATA_TYPE_XML ? 15 : 12);
						out.writeInt(bytes.length);
					}
					out.write(bytes);
					break;
				case DATA_TYPE_DATE:
					out.write(11);
					out.writeDouble(((Date)value).getTime());
					// Timezone field written as 0.
					out.writeShort(0);
					break;
				case DATA_TYPE_BYTEARRAY:
					// A byte array has no AMF0 form: marker 17 switches to AMF3 for this one
					// value, which clears the AMF3 tables; AMF0 is restored after.
					out.write(17);
					context.setObjectEncoding(3);
					serialize(out, context);
					context.setObjectEncoding(0);
					break;
				default:
					// Undefined gives 6; null and any other type give 5.
					out.write(type == DATA_TYPE_UNDEFINED ? 6 : 5);
				}
				return;
			}
			switch (type)
			{
			case DATA_TYPE_NUMBER:
				// AMF3 numbers are always written as doubles, never with integer marker 4.
				out.write(5);
				out.writeDouble(number());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? 3 : 2);
				break;
			case DATA_TYPE_STRING:
				out.write(6);
				context.writeString(out, (String)value);
				break;
			case DATA_TYPE_DATE:
			case DATA_TYPE_XML:
			case DATA_TYPE_BYTEARRAY:
				out.write(type == DATA_TYPE_DATE ? 8 : (type == DATA_TYPE_XML ? 7 : 12));
				// Keyed on this item instance; a repeat writes only the back-reference.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else if (type == DATA_TYPE_DATE)
				{
					// Date header 1: inline, with no length.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				else
				{
					byte[] data = type == DATA_TYPE_XML ? ((String)value).getBytes(StandardCharsets.UTF_8) : (byte[])value;
					AMF3Utils.serializeInt(out, (data.length << 1) | 1);
					out.write(data);
				}
				break;
			default:
				out.write(type == DATA_TYPE_UNDEFINED ? 0 : 1);
			}
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, and partial output may remain.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}
}
