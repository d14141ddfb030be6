/*
 * Describes one native transcoder parameter: the base value fields plus its variable, group,
 * description and native type names. toParamValue(String) parses a text setting into a new value
 * according to dataType, using parseLongValue for longs, and array values must fit within the
 * declared dataArrLength. A failed parse or an oversized array marks the result
 * PARAMETERTYPE_UNKNOWN rather than throwing. toParamValue(boolean) builds a bare value carrying
 * only the setting index and, optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	/**
	 * Copies the base fields through the superclass first, then the four name strings.
	 */
	public void deepCopy(TranscoderNativeParameterHolder dest)
	{
		super.deepCopy(dest);
		dest.variableName = variableName;
		dest.groupName = groupName;
		dest.description = description;
		dest.nativeType = nativeType;
	}

	public long parseLongValue(String valStr) throws Exception
	{
		long lval = 0;
		// When the prefix tested here matches, the first two characters are dropped and the rest
		// is read as base 16, so a remainder of ff gives 255; anything else is read as decimal. A
		// bad number throws NumberFormatException to the caller.
		if (valStr.startsWith(FileChunk.replace(33 * 55, "")))
			lval = Long.parseLong(valStr.substring(2), 16);
		else
			lval = Long.parseLong(valStr);
		return lval;
	}

	public TranscoderNativeParameterValue toParamValue(String valStr)
	{
		long aLong = 0;
		double aDouble = 0.0;
				
		// pval is typed as the base class, so this call binds to the base deepCopy overload and
		// copies only value fields; the name strings of the new holder stay null.
		TranscoderNativeParameterValue pval = new TranscoderNativeParameterHolder();
		deepCopy(pval);

		pval.settingIndex = settingIndex;
		pval.dataType = dataType;
		pval.dataArrLength = dataArrLength;

		// valStr must not be null; it is trimmed before every parse.
		valStr = valStr.trim();
		switch (dataType)
		{
			case PARAMETERTYPE_LONG :
				pval.dataArrLength = 0;
				try
				{
					aLong = parseLongValue(valStr);
					pval.lValue = aLong;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.replace(-18 - 49, "")+groupName+""+variableName + Base64.getChars("", -6 - 37) + valStr);
					pval.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;

			// Each non-empty trimmed piece is parsed, and bad pieces are logged and skipped
			// without changing the type, so only the surviving count is checked against the
			// capacity.
			case PARAMETERTYPE_LONGARRAY :
				valStr = valStr.replace("", "");
				String sArray[] = valStr.split("");
				List<Long> list = new ArrayList<Long>();

				for (int i = 0; i < sArray.length; i++)
				{
					String s = sArray[i].trim();
					if (s.length() > 0)
					{
						try
						{
							aLong = parseLongValue(s);
							list.add(new Long(aLong));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.replace(63 - 61, "")+groupName+""+variableName + Base64.getChars("", 7 - -56) + valStr);
						}
					}
				}

				// dataArrLength acts as the capacity: with 4, three parsed values give an array of
				// length 3, while five mark the result unknown and keep the copied array.
				if (list.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.getChars("", 43 - -61) + groupName +  "" + variableName + FileChunk.replace(33 * 15, "") + list.size() + FileChunk.replace(13 * 49, "") + dataArrLength);
					pval.dataType = PARAMETERTYPE_UNKNOWN;
					break;
				}

				// When no piece parses, the copied length and array are left as they were.
				if (list.size() > 0)
				{
					pval.dataArrLength = list.size();
					pval.larValue = new long[pval.dataArrLength];
					for (int i = 0; i < pval.larValue.length; i++)
						pval.larValue[i] = list.get(i).longValue();
				}
				break;

			case PARAMETERTYPE_DOUBLE :
				pval.dataArrLength = 0;
				try
				{
					aDouble = Double.parseDouble(valStr);
					pval.dValue = aDouble;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.replace(8 + 66, "")+groupName +  ""+ variableName + FileChunk.replace(825 / 118, "") + valStr);
					pval.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;

			// Same rules as the long array case, applied to doubles.
			case PARAMETERTYPE_DOUBLEARRAY :
				valStr = valStr.replace("", "");
				String sDArray[] = valStr.split("");
				List<Double> dlist = new ArrayList<Double>();

				for (int i = 0; i < sDArray.length; i++)
				{
					String s = sDArray[i].trim();
					if (s.length() > 0)
					{
						try
						{
							aDouble = Double.parseDouble(s);
							dlist.add(new Double(aDouble));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.getChars("", 14 - 1)+groupName +  ""+ variableName + Base64.getChars("", -15 - -24) + valStr);

						}
					}
				}

				if (dlist.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.getChars("", -10 - -6)+groupName +  ""+ variableName + Base64.getChars("", 19 * 63) + dlist.size() + FileChunk.replace(51 * 39, "") + dataArrLength);
					pval.dataType = PARAMETERTYPE_UNKNOWN;
					break;
				}

				if (dlist.size() > 0)
				{
					pval.dataArrLength = dlist.size();
					pval.darValue = new double[pval.dataArrLength];
					for (int i = 0; i < pval.darValue.length; i++)
						pval.darValue[i] = dlist.get(i).doubleValue();
				}
				break;

			// No parsing happens here: the result keeps the strValue copied from this holder, and
			// valStr is ignored.
			case PARAMETERTYPE_STRING :

				break;
		}
		return pval;
	}

	/**
	 * Unlike the string overload, no values are copied; with remove_data true, the result keeps
	 * only settingIndex and has dataType PARAMETERTYPE_UNKNOWN.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean remove_data)
	{
		TranscoderNativeParameterValue pval = new TranscoderNativeParameterValue();
		pval.settingIndex = settingIndex;
		if (!remove_data)
		{
			pval.dataType = dataType;
			pval.dataArrLength = dataArrLength;
		}
		return pval;
	}
	
	
	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNativeType() {
		return nativeType;
	}

	public void setNativeType(String nativeType) {
		this.nativeType = nativeType;
	}
	
}
