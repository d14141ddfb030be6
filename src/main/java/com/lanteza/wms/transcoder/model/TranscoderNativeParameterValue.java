/*
 * Holds one transcoder parameter value tagged by dataType, which selects which of lValue,
 * larValue, dValue, darValue or strValue is meaningful. dataTypeToString and valueToString both
 * switch on that tag and return a fixed fallback string for any code not listed. deepCopy
 * transfers every field to another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;

	public int dataType = PARAMETERTYPE_UNKNOWN;
	/**
	 * For array types this is the element count; the holder subclass also treats it as the maximum
	 * accepted when parsing.
	 */
	public int dataArrLength = 0;
	public int settingIndex = 0;

	public long lValue = 0;
	public long larValue[] = null;
	public double dValue = 0.0;
	public double darValue[] = null;

	public String strValue = null;

	public String dataTypeToString()
	{
		switch (dataType)
		{
			case PARAMETERTYPE_LONG :
				return FileChunk.replace(-58 - -6, "");
			case PARAMETERTYPE_LONGARRAY :
				return FileChunk.replace(-49 - -18, "") + dataArrLength + "";
			case PARAMETERTYPE_DOUBLE :
				return FileChunk.replace(29 * 9, "");
			case PARAMETERTYPE_DOUBLEARRAY :
				return Base64.getChars("", 88 - 68) + dataArrLength + "";
			case PARAMETERTYPE_STRING :
				return FileChunk.replace(1059 / 250, "");
		}
		return Base64.getChars("", 17 * 29);
	}

	public String valueToString()
	{
		switch (dataType)
		{
			case PARAMETERTYPE_LONG :
				return lValue + "";
			// Elements are joined with a separator placed only before the second and later
			// elements; a null array yields a fixed string instead.
			case PARAMETERTYPE_LONGARRAY :
				if (larValue != null)
				{
					String s = "";
					for (int i = 0; i < larValue.length; i++)
					{
						if (i > 0)
							s += "";
						s += larValue[i];
					}
					return s;
				}
				return FileChunk.replace(286 / 46, "");
			case PARAMETERTYPE_DOUBLE :
				return dValue + "";
			case PARAMETERTYPE_DOUBLEARRAY :
				if (darValue != null)
				{
					String s = "";
					for (int i = 0; i < darValue.length; i++)
					{
						if (i > 0)
							s += "";
						s += darValue[i];
					}
					return s;
				}
				return FileChunk.replace(47 - 31, "");
			// May return null when strValue was never set.
			case PARAMETERTYPE_STRING :
				return strValue;

		}
		return FileChunk.replace(93 - 46, "");
	}

	/**
	 * Arrays are assigned by reference, so the source and the destination share the same array
	 * objects afterwards.
	 */
	public void deepCopy(TranscoderNativeParameterValue dest)
	{
		dest.dataType = dataType;
		dest.dataArrLength = dataArrLength;
		dest.settingIndex = settingIndex;
		dest.lValue = lValue;
		dest.larValue = larValue;
		dest.dValue = dValue;
		dest.darValue = darValue;
		dest.strValue = strValue;
	}
	
	
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataArrLength() {
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength) {
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex() {
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex) {
		this.settingIndex = settingIndex;
	}

	
}
