/*
 * Represents one recorded media chunk in a DVR manifest: its timecode span, packet and UTC start
 * times, an optional storage artifact and optional encryption info. serialize writes the binary
 * record that DvrManifestEntryFactory reads back for block types 8, 9 and 18.
 * getManifestRepresentation builds a text line from the shared prefix in DvrManifestEntry,
 * followed by the stop timecode, the artifact part and the encryption part. setEncryptions can
 * replace the encryption holder after construction, and the change affects both outputs.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStartTimecode, long dvrEndTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact dvrChunkArtifact)
	{
		// Delegates with no encryption info, so serialize writes a zero encryption length for
		// entries built this way.
		this(type, index, dvrStartTimecode, dvrEndTimecode, packetStartTime, utcStartTime, dvrChunkArtifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStartTimecode, long dvrEndTimecode, long packetStartTime, long utcStartTime, DvrChunkArtifact dvrChunkArtifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStartTimecode, dvrEndTimecode, packetStartTime, utcStartTime);
		this.artifact = dvrChunkArtifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(dvrStop);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			// Each string is prefixed by its length(). writeBytes emits one byte per char, so that
			// prefix equals the number of bytes the factory later reads. A null artifact writes
			// three zero ints, which the factory reads back as a null artifact.
			if (artifact != null)
			{
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			}
			else
			{
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			if(encryptions==null)
			{
				out.writeInt(0);
			}
			else
			{
				byte[] encryptionData = encryptions.serialize();
				out.writeInt(encryptionData.length);
				out.write(encryptionData);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the stream may hold a partial record when this
			// returns.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(102 + 79, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String timecodeStr = String.format(FileChunk.replace(-37 - -43, ""), FileChunk.replace(779 / 164, ""), dvrStop);
		String artifactStr = getArtifactsTextRepresentation();
		String encryptionsStr = getEncryptionsTextRepresentation();
		return getCommonInitialTextRepString() + timecodeStr + artifactStr + encryptionsStr + Base64.getChars("", -21 - 61);
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsStr = "";
		// Text is produced only for a non-null, non-empty holder, while serialize still writes the
		// bytes of a non-null empty holder.
		if(encryptions!=null)
		{
			if(!encryptions.isEmpty())
			{
				encryptionsStr = String.format(Base64.getChars("", 109 + 32), 
						FileChunk.replace(750 / 150, ""), 
						Base64.encodeBytes(encryptions.serialize())
					);
			}
		}
		return encryptionsStr;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactStr = "";
		if (artifact != null)
		{
			artifactStr = String.format(FileChunk.replace(364 / 84, ""), FileChunk.replace(44 - -26, ""), 
					artifact.size, Base64.getChars("", 43 * 39), artifact.artifact);
		}
		return artifactStr;
	}

	@Override
	public String toString()
	{
		// Duration is derived as dvrStop - dvrStart; for example, 4000 - 1000 gives 3000.
		return String.format(Base64.getChars("",34 - 33), 
				FileChunk.replace(35 * 53, ""), 
				type, index, dvrStart, dvrStop,dvrStop-dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
