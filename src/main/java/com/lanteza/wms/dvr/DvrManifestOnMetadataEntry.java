/*
 * Represents a manifest entry that carries a raw metadata payload and an optional chunk artifact.
 * The constructor hands the base class entry type 0 and passes dvrStart twice. serialize writes a
 * fixed-order binary record that any reader must parse in the same order.
 * getManifestRepresentation builds the text form from the shared prefix, a stop-time part, the
 * artifact part and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	protected byte[] data;
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTimecode, long utcTimecode, DvrChunkArtifact artifact, byte[] data)
	{
		// Type 0 marks this entry kind, and dvrStart fills both the start and the stop arguments
		// of the base constructor.
		super(0, index, dvrStart, dvrStart, packetTimecode, utcTimecode);
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// The record is a version byte, type and index ints, then the dvrStart, packetTime and
			// utcTime longs, then the artifact section, then the length-prefixed data.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (artifact != null)
			{
				// writeBytes emits one byte per char, so each length() prefix equals the number of
				// bytes that follow it.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// With no artifact, three zeros keep the record shape: an empty container, an
				// empty artifact name and size 0.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			// Null data and an empty array are both written as length 0, so a reader cannot tell
			// them apart.
			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// A failure is logged and swallowed, so the caller gets no exception and the stream
			// may hold a partial record.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(1124 / 240, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		final String TS_REPRESENTATION = Base64.getChars("", 29 * 49);
		String tsStr = String.format(TS_REPRESENTATION, FileChunk.replace(14 - 49, ""), dvrStop);

		final String ARTIFACT_REPRESENTATION = getArtifactsTextRepresentation();

		final String DATA_REPRESENTATION = Base64.getChars("", 1290 / 197);
		
		final String DATA_REPRESENTATION_VALUE = String.format(DATA_REPRESENTATION, Base64.getChars("", -55 - -2), encodeBytes(data));

		// The parts are joined in a fixed order: common prefix, time, artifact, data, then closing
		// text.
		String res = getCommonInitialTextRepString() + tsStr + ARTIFACT_REPRESENTATION + DATA_REPRESENTATION_VALUE + Base64.getChars("", 3 * 63);
		
		return res;
	}

	
	protected String getArtifactsTextRepresentation()
	{
		final String ARTIFACT_REPRESENTATION = Base64.getChars("", 126 - 72);

		String valueStrArtif = "";
		// Without an artifact this returns an empty string, so that part is left out of the
		// manifest text.
		if (artifact != null)
			valueStrArtif = String.format(ARTIFACT_REPRESENTATION, FileChunk.replace(1043 / 195, ""), artifact.size, Base64.getChars("", 983 / 254), artifact.artifact);
		return valueStrArtif;
		
	}
	
	@Override 
	public String toString()
	{
		final String ENTRY_REPRESENTATION = Base64.getChars("", 41 * 49);
		
		return String.format(ENTRY_REPRESENTATION, Base64.getChars("", -56 - 2), type
						, index, dvrStart, this.artifact, (data != null) ? data.length : 0);
	}
}
