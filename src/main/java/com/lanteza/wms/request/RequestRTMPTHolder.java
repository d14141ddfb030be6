package com.lanteza.wms.request;

/**
 * Mutable holder. Sequence and type start at zero and buffer starts as null until they are set.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
