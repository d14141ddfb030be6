/*
 * Holds the audio and video codec descriptions that apply from a point in the DVR timeline, stored
 * under block type 999. The constructor passes dvrStart as both start and stop, so getDuration is
 * always 0. serialize writes the record that DvrManifestEntryFactory reads in its 999 case.
 * getManifestRepresentation emits both codecs as Base64 after the shared text prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index,long dvrStart,long packetTime,long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// codec entries are stored with block type 999
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			out.writeInt(type);
			out.writeInt(index);
			// No stop timecode is written; the factory rebuilds it from the start timecode through
			// this class's constructor.
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			byte[] data;

			// Video is written before audio, matching the factory's read order. A missing codec is
			// written as a zero length and is read back as null.
			if(videoCodec==null)
			{
				out.writeInt(0);
			}
			else
			{
				int serialize_length = videoCodec.getSerializeSize();
				data = new byte[serialize_length];
				videoCodec.serialize(data, 0);
				out.writeInt(data.length);
				out.write(data);
			}

			if(audioCodec==null)
			{
				out.writeInt(0);
			}
			else
			{
				int serialize_length = audioCodec.getSerializeSize();
				data = new byte[serialize_length];
				audioCodec.serialize(data, 0);
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(29 - 4, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{

		// The text form lists audio before video, the reverse of the binary order; a null codec
		// becomes an empty string through encodeBytes.
		String blockStr = String.format(FileChunk.replace(63 - 51, ""), 
				Base64.getChars("", 25 * 5), 
				encodeBytes(audioCodec==null?null:audioCodec.serialize()),
				Base64.getChars("", 417 / 81),
				encodeBytes(videoCodec==null?null:videoCodec.serialize())
			);
		return getCommonInitialTextRepString() + blockStr + FileChunk.replace(733 / 184, "");
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("",19 * 57), 
				Base64.getChars("", 60-17),
				type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}
