/*
 * Rebuilds a DvrManifestEntry subclass from the binary record written by the entries' serialize
 * methods. The first byte is the format version and the next int is the block type, which selects
 * the layout. Types 8, 9 and 18 give DvrManifestChunkEntry, 0 gives DvrManifestOnMetadataEntry,
 * 998 gives DvrManifestTimeMapEntry and 999 gives DvrManifestCodecEntry. The remaining fields are
 * read strictly in write order, and each variable-length part is preceded by an int length.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		// A wrapped ByteBuffer is big-endian by default, matching the byte order DataOutputStream
		// writes.
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			// These stay 0 when the record's version is 1, since such records carry no packet or
			// UTC time.
			long packetTime = 0, utcTime = 0;
			String chunkContainer = null, chunkArtifact = null;
			DvrChunkArtifact artifact = null;
			int artifactLength = 0;
			int chunkIndex = 0;
			//1st byte is the serialization version
			byte version = bb.get();
			//next int is the block type
			int blockType = bb.getInt();
			switch (blockType)
			{
			case 8:
			case 9:
			case 18:
			{
				int index = bb.getInt();
				long dvrStartTimecode = bb.getLong();
				long dvrEndTimecode = bb.getLong();
				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				int containerLength = bb.getInt();
				if (containerLength > 0)
				{
					byte[] bytes = new byte[containerLength];
					bb.get(bytes, 0, bytes.length);
					// Decodes with the platform default charset.
					chunkContainer = new String(bytes);
				}
				artifactLength = bb.getInt();
				if (artifactLength > 0)
				{
					byte[] bytes = new byte[artifactLength];
					bb.get(bytes, 0, bytes.length);
					chunkArtifact = new String(bytes);

				}
				int artifactSize = bb.getInt();
				// An artifact is built only when both strings were present. A zero length for
				// either leaves it null, which is how a chunk entry without an artifact is
				// written.
				if (chunkContainer != null && chunkArtifact != null)
				{
					artifact = new DvrChunkArtifact(chunkContainer, chunkArtifact, artifactSize);
				}

				DvrEncryptionInfoHolder encryptions = null;
				// A zero length means no encryption info, as written for a null holder.
				int eLength = bb.getInt();
				if (eLength > 0)
				{
					byte[] bytes = new byte[eLength];
					bb.get(bytes, 0, bytes.length);
					encryptions = new DvrEncryptionInfoHolder();
					encryptions.deserialize(bytes);
				}

				return new DvrManifestChunkEntry(blockType, index, dvrStartTimecode, dvrEndTimecode, packetTime, utcTime, artifact, encryptions);
			}
			case 0:
			{
				int index = bb.getInt();
				long dvrTimecode = bb.getLong();
				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				int containerLength = bb.getInt();
				if (containerLength > 0)
				{
					byte[] bytes = new byte[containerLength];
					bb.get(bytes, 0, bytes.length);
					chunkContainer = new String(bytes);
				}
				artifactLength = bb.getInt();
				if (artifactLength > 0)
				{
					byte[] bytes = new byte[artifactLength];
					bb.get(bytes, 0, bytes.length);
					chunkArtifact = new String(bytes);
				}
				int artifactSize = bb.getInt();
				if (chunkContainer != null && chunkArtifact != null)
				{
					artifact = new DvrChunkArtifact(chunkContainer, chunkArtifact, artifactSize);
				}
				// A zero metadata length makes the whole result null rather than an entry with no
				// metadata.
				int len = bb.getInt();
				if (len > 0)
				{
					byte[] metaDataInfo = new byte[len];
					bb.get(metaDataInfo, 0, metaDataInfo.length);
					return new DvrManifestOnMetadataEntry(index, dvrTimecode, packetTime, utcTime, artifact, metaDataInfo);
				}

				return null;
			}
			case 998:
			{
				int index = bb.getInt();
				long dvrTimecode = bb.getLong();
				if (version > 1)
				{
					// The chunk index is present only from version 2 on; otherwise it stays 0.
					chunkIndex = bb.getInt();
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				TimeMapRecord record = null;
				int recordLength = bb.getInt();
				if (recordLength > 0)
				{
					byte[] bytes = new byte[recordLength];
					bb.get(bytes, 0, bytes.length);
					record = new TimeMapRecord();
					record.deserialize(bytes, 0, bytes.length);
				}
				return new DvrManifestTimeMapEntry(index, chunkIndex, dvrTimecode, packetTime, utcTime, record);
			}
			case 999:
			{
				int index = bb.getInt();
				long dvrTimecode = bb.getLong();
				
				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				
				MediaCodecInfoVideo  videoCodec = null;
				int serializedVideoLen = bb.getInt();
				if(serializedVideoLen>0)
				{
					byte[] bytes = new byte[serializedVideoLen];
					bb.get(bytes, 0, bytes.length);
					videoCodec = new MediaCodecInfoVideo();
					videoCodec.deserialize(bytes, 0, bytes.length);
				}
				
				MediaCodecInfoAudio audioCodec = null;
				int serializedAudioLen = bb.getInt();
				if(serializedAudioLen>0)
				{
					byte[] bytes = new byte[serializedAudioLen];
					bb.get(bytes, 0, bytes.length);
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(bytes, 0, bytes.length);
				}
				
				return new DvrManifestCodecEntry(index, dvrTimecode, packetTime, utcTime, audioCodec, videoCodec);
			}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(953 / 210, "") + e.toString());
			e.printStackTrace();
		}
		// Reached for an unknown block type, or after any read failure such as a
		// BufferUnderflowException on a truncated record, which is logged first.
		return null;
	}
}
