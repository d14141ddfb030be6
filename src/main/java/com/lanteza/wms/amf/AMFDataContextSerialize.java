package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	/**
	 * objectEncoding is what is being written now; targetEncoding is what AMFDataList switches to.
	 */
	private int targetEncoding = 0;
	/**
	 * Identity map: the same instance is referenced, while equal but distinct objects are written
	 * separately.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * Entering AMF3 from AMF0 clears both tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * The first call for an object registers it and returns -1 so it is written inline; later
	 * calls return its index, counted from 0 in insertion order.
	 */
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Empty strings are always inline (header 1) and never indexed. "ab" is written first as
	 * header 5 plus its bytes, then as header 0 (index 0 << 1).
	 */
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		Integer index = value.length() == 0 ? null : strings.get(value);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		if (value.length() > 0)
			strings.put(value, Integer.valueOf(strings.size()));
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
