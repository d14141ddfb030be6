/*
 * Defines the fields and helpers shared by every DVR manifest entry: block type, index, start and
 * stop timecodes, packet start time and UTC start time. Subclasses supply the binary layout
 * through serialize(DataOutputStream) and the text layout through getManifestRepresentation,
 * usually starting from getCommonInitialTextRepString. The no-argument serialize wraps the
 * subclass writer in an in-memory stream and returns the resulting bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public final static String MANIFESTFILE_KEY_INDEX = "index";
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";

	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	
	public final static String MANIFESTFILE_KEY_NAME= "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";

	
	/**
	 * Version byte written first by the subclasses. DvrManifestEntryFactory reads packet and UTC
	 * times only when the version is above 1, so records written at 2 always carry them.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	protected int index;
	
	
	public DvrManifestEntry(int type,int index,long dvrStart,long dvrStop,long packetTime,long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * Stop minus start, so 0 for entries whose stop equals their start.
	 */
	public long getDuration()
	{
		return dvrStop-dvrStart;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dos);

	public byte[] serialize()
	{
		ByteArrayOutputStream fout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(fout);
		serialize(out);
		return fout.toByteArray();
	}

	public abstract String getManifestRepresentation();

	
	/**
	 * Formats index, type, start timecode, packet time and UTC time, each after a looked-up label;
	 * the stop timecode is left to subclasses.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(Base64.getChars("", 50 + 45),Base64.getChars("%#**(", -56 - -36),
				index, FileChunk.replace(397 / 77, ""), type, 
				Base64.getChars("53);>", 23 - 49), dvrStart, 
				FileChunk.replace(57 * 29, ""), packetTime, 
				FileChunk.replace(37 * 7, ""),
				utcTime
			);
	}

	/**
	 * Returns "" for null or zero-length input, so callers can format absent codec data without a
	 * null check.
	 */
	protected String encodeBytes(byte[] data)
	{
		if(data==null || data.length==0)
			return "";

		return Base64.encodeBytes(data);
	}
}
