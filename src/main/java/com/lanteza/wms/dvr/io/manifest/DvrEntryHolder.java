/*
 * Holds one parsed container-manifest entry as public fields, which the constructor fills in
 * parameter order, and renders those fields as one formatted string for log messages.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String encBase64;
	
	public DvrEntryHolder(int index,int type,long start,long stop,int size,String path,String audioCodec,String videoCodec,String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
	
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString()
	{
		// The argument order below differs from the field order: dvrTime, packetTime, utcTime,
		// chunkIndex and name come before the codecs, metadata and encBase64. Any change to the
		// format string must follow this argument order, not the constructor's.
		String xml = Base64.getChars("", 951 / 175);
		return String.format(xml,index,type,start,stop,size,path,dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
