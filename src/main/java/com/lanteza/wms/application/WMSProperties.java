package com.lanteza.wms.application;

import java.util.HashMap;

/**
 * String-keyed property map with typed getters that fall back to a default when a value is absent
 * or cannot be parsed.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * A null map on either side does nothing. Entries are added by reference, and existing keys in
	 * dst are overwritten.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src != null && dst != null)
			dst.putAll(src);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public String getPropertyStr(String key)
	{
		return getPropertyStr(key, null);
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * A Number is returned as is. Any other value is parsed from its trimmed text as a double, and
	 * unparseable text gives null.
	 */
	private Number getNumber(String key)
	{
		Object value = get(key);
		if (value instanceof Number)
			return (Number)value;
		if (value != null)
		{
			try
			{
				return Double.valueOf(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return null;
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		Number value = getNumber(key);
		// Truncates toward zero, so "3.9" gives 3.
		return value == null ? defaultValue : value.intValue();
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		Object value = get(key);
		// Strings are parsed as long first so large values keep full precision. Through a double,
		// 9007199254740993 would become 9007199254740992.
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		Number number = getNumber(key);
		return number == null ? defaultValue : number.longValue();
	}

	public double getPropertyDouble(String key, double defaultValue)
	{
		Number value = getNumber(key);
		return value == null ? defaultValue : value.doubleValue();
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		// Text is matched case-insensitively against true and false, and anything else yields the
		// default.
		Object value = get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value != null)
		{
			String str = value.toString().trim();
			if (str.equalsIgnoreCase("true"))
				return true;
			if (str.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}
}
