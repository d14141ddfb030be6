package com.lanteza.wms.amf;

/**
 * Implemented by AMFDataObj, which keeps its keys in insertion order.
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);
}
