package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds a parsed header: version, flags, a track id and optional offset, description-index,
 * default duration, size and flag values.
 */
public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;

	/**
	 * Each optional value uses -1 for absent, and toString then prints an empty string in its
	 * place.
	 */
	long baseDataOffset = -1L;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId,long baseDataOffset,int sampleDescriptionIndex,int defaultSampleDuration,int defaultSampleSize,int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Present values print with a label and a trailing space, so baseDataOffset 0 shows but -1
		// vanishes. Default flags go through their own format pattern.
		return String.format(FileChunk.replace(-15 + 95, ""),version,flags,trackId
				,baseDataOffset == -1?"":FileChunk.replace(15 * 43, "")+baseDataOffset+" "
				,sampleDescriptionIndex == -1?"":FileChunk.replace(64 + 77, "")+sampleDescriptionIndex+" " 
				,defaultSampleDuration == -1 ?"":Base64.getChars("", 61 - -46)+defaultSampleDuration+" " 
				,defaultSampleSize == -1?"":Base64.getChars("", 10 - -31)+defaultSampleSize+" " 
				,defaultSampleFlags == -1 ?"":String.format(Base64.getChars("", 31 * 59),defaultSampleFlags)
				);
			}

}
