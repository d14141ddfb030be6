package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a version, flags, optional data offset and first-sample flags, and the per-sample records,
 * formatted together for display.
 */
public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later changes to the caller's
		// list don't show here; a null list throws.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		int count = records.size();
		// The header line includes the record count, and each present optional value follows.
		String trunDataString = String.format(Base64.getChars("", 622 / 102),version,flags,count,
				 dataOffset == -1?"":FileChunk.replace(47 + 10, "") + dataOffset + " "
				,firstSampleFlags == -1?"":String.format(FileChunk.replace(426 / 114, ""),firstSampleFlags)
				);
		// Each record's text is appended followed by a fixed separator.
		for(int i = 0; i < count; i++)
			trunDataString += records.get(i).toString()+Base64.getChars("", 57 * 55);
			
		return trunDataString;
	}
}
