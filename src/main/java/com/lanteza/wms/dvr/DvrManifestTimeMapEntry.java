/*
 * Represents a manifest entry that maps a chunk index to a TimeMapRecord, using entry type 998 and
 * passing dvrStart as both start and stop. serialize writes the common header fields with
 * chunkIndex placed between dvrStart and packetTime, then the record as length-prefixed bytes.
 * getManifestRepresentation formats the chunk index, the record's dvrTime and, when present, the
 * record's name after the shared prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTimecode, long utcTimecode, TimeMapRecord timeMapRecord)
	{
		super(998, index, dvrStart, dvrStart, packetTimecode, utcTimecode);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		final String REPRESENTATION = FileChunk.replace(-61 - -40, "");
		// Reads dvrTime straight from timeMapRecord, so a record must be set before the text form
		// is built.
		String res = String.format(REPRESENTATION, FileChunk.replace(39 * 9, ""), chunkIndex, FileChunk.replace(19 - -57, ""), timeMapRecord.dvrTime);
		
		String name = "";
		// The name part is added only for a non-empty name, otherwise it stays an empty string.
		if (!StringUtils.isEmpty(timeMapRecord.name))
		{
			final String NAME_REPRESENTATION = Base64.getChars("", -1 - -54);
			name = String.format(NAME_REPRESENTATION, FileChunk.replace(15 - 20, ""), timeMapRecord.name);
			
		}

		return getCommonInitialTextRepString() + res + name + Base64.getChars("", 168 / 40);
	
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			// chunkIndex comes right after dvrStart here, so this layout differs from the metadata
			// entry and needs its own reader.
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (timeMapRecord == null)
			{
				// A missing record is written as length 0 with no bytes after it.
				dos.writeInt(0);
			}
			else
			{
				// The record is serialized into a buffer of exactly getSerializeSize bytes at
				// offset 0, then written after its length.
				int size = timeMapRecord.getSerializeSize();
				byte content[] = new byte[size];
				timeMapRecord.serialize(content, 0);
				dos.writeInt(size);
				dos.write(content);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, which can leave a partial record in the stream.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(31 + 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override 
	public String toString()
	{
		final String ENTRY_REPRESENTATION = Base64.getChars("", 1058 / 168);
		
		return String.format(ENTRY_REPRESENTATION, FileChunk.replace(17 - 16, ""), type
						, index, dvrStart, chunkIndex, timeMapRecord);
	}

}
