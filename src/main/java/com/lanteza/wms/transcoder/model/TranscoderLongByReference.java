package com.lanteza.wms.transcoder.model;

/**
 * Mutable long wrapper so a callee can hand a value back through a parameter; starts at 0.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
