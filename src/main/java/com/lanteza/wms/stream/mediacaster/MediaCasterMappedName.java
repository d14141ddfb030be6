package com.lanteza.wms.stream.mediacaster;

/**
 * Plain holder with public fields. playLen starts at -1.0, not zero.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 0;
}
