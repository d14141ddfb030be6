package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

/**
* AMF Utils class - converts objects to AMFData instances.
* 
* @see AMFData
* 
**/
public class AMFUtils
{
	public static AMFData[] convertParams(Object[] objectParams)
	{
		AMFData[] paramAMFData = null;
		
		if (objectParams != null && objectParams.length > 0)
		{
			paramAMFData = new AMFData[objectParams.length];
	
			for(int i=0;i<objectParams.length;i++)
			{
				Object param = objectParams[i];
				
				try
				{
					if (param == null)
					{
						paramAMFData[i] = new AMFDataItem();
					}
					else if (param instanceof Double)
					{
						paramAMFData[i] = new AMFDataItem(((Double)param).doubleValue());
					}
					else if (param instanceof Float)
					{
						paramAMFData[i] = new AMFDataItem(((Float)param).doubleValue());
					}
					else if (param instanceof Long)
					{
						paramAMFData[i] = new AMFDataItem(((Long)param).longValue());
					}
					else if (param instanceof Integer)
					{
						paramAMFData[i] = new AMFDataItem(((Integer)param).intValue());
					}
					else if (param instanceof Short)
					{
						paramAMFData[i] = new AMFDataItem(((Short)param).intValue());
					}
					else if (param instanceof Byte)
					{
						paramAMFData[i] = new AMFDataItem(((Byte)param).intValue());
					}
					else if (param instanceof Number)
					{
						paramAMFData[i] = new AMFDataItem(((Number)param).doubleValue());
					}
					else if (param instanceof Date)
					{
						paramAMFData[i] = new AMFDataItem((Date)param);
					}
					else if (param instanceof Boolean)
					{
						paramAMFData[i] = new AMFDataItem(((Boolean)param).booleanValue());
					}
					else if (param instanceof String)
					{
						paramAMFData[i] = new AMFDataItem((String)param);
					}
					else if (param instanceof StringBuffer)
					{
						paramAMFData[i] = new AMFDataItem(((StringBuffer)param).toString());
					}
					else if (param instanceof byte[])
					{
						paramAMFData[i] = new AMFDataItem((byte[])param);
					}
					else if (param instanceof java.nio.ByteBuffer)
					{
						paramAMFData[i] = new AMFDataItem(((ByteBuffer)param).array());
					}
					else if (param instanceof AMFData ||  
								param instanceof AMFDataMixedArray ||
								param instanceof AMFDataArray || 
								param instanceof AMFDataItem ||
								param instanceof AMFDataList || 
								param instanceof AMFDataObj)
					{
						paramAMFData[i] = (AMFData)param;
					}
					else
					{
						paramAMFData[i] = new AMFDataItem(param.toString());
					}
				}
				catch (Exception ex)
				{
					paramAMFData[i] = new AMFDataItem(Base64.getChars("xlmos", 29));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.getChars("/\" 95#&\u00035'7:+cz", 108) + param.getClass().getName() + Base64.getChars("gr", 615) + ex.toString());
				}
			}
		}
		return paramAMFData;
	}
}
