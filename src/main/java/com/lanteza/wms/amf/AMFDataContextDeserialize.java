package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-message reference tables: AMF0 objects are kept apart from the AMF3 objects, strings and
 * traits.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<Object> amf0Objects = new ArrayList<Object>();
	private List<Object> objects = new ArrayList<Object>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean intData = false;
	private int intValue = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * Entering AMF3 from AMF0 clears the AMF3 tables, so each embedded AMF3 value starts empty;
	 * the AMF0 table is kept.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	/**
	 * Goes into the table of the current encoding; reference indexes are positions in that table.
	 */
	public void addObject(Object obj)
	{
		(isAMF0() ? amf0Objects : objects).add(obj);
	}

	/**
	 * An index outside the table throws IndexOutOfBoundsException.
	 */
	public Object getObject(int index)
	{
		return (isAMF0() ? amf0Objects : objects).get(index);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	public void addTraits(Object[] value)
	{
		traits.add(value);
	}

	public Object[] getTraits(int index)
	{
		return traits.get(index);
	}

	public boolean isIntData()
	{
		return intData;
	}

	/**
	 * One-shot hand-off of an already read U29 header to the next constructor; clearIntData
	 * consumes it.
	 */
	public void setIntData(int value)
	{
		intData = true;
		intValue = value;
	}

	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}
