package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One repeater message, holding type, timecode, sequence, chunk id and type specific fields. It is
 * built by the constructors or parsed by deserialize.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Types travel as one signed byte, so codes must stay within 127. Each audio code is its video
	 * code plus 10, e.g. 1 to 11.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private CupertinoTSHolder tsHolder = null;
	private int encMethod = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	private CupertinoRepeaterHolder()
	{
	}

	// REPEATER_RESET (type changed by the caller for codec info holders)
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	// REPEATER_START
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	// REPEATER_END
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	// REPEATER_TS
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		// tsHolder must not be null, since its timecode is read here.
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	private static byte[] readBytes(DataInputStream dis) throws IOException
	{
		// Unsigned 16-bit length, 0 to 65535. Zero reads as null, so an empty array and null look
		// the same.
		int len = dis.readShort() & 0xffff;
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	private static String readOptionalUTF(DataInputStream dis) throws IOException
	{
		// A presence byte comes first. Zero means null; anything else means a modified UTF-8
		// string follows.
		return dis.readByte() != 0 ? dis.readUTF() : null;
	}

	/*
	 * Layout: 2 byte info length, info (version, type, timecode, sequence, chunk id, type specific fields),
	 * followed for TS holders by the transport stream bytes.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();
		try
		{
			// Input under 4 bytes returns an empty holder of type 0, not null.
			if (len < 4)
				return holder;

			int infoLen = BufferUtils.byteArrayToInt(data, offset, 2);
			// The 2 length bytes are excluded, e.g. len 100 accepts infoLen up to 98, which leaves
			// no payload.
			if (infoLen > len - 2)
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("deserialize: bad length: " + infoLen + "/" + len);
				return holder;
			}
			int dataOffset = offset + 2 + infoLen;
			// The stream stops at infoLen, so reading past the info block throws EOFException and
			// the result is null.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + 2, infoLen));

			dis.readByte(); // version
			holder.repeaterType = dis.readByte();
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();

			switch (holder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
					holder.streamMode = dis.readInt();
					holder.videoCodec = dis.readInt();
					holder.audioCodec = dis.readInt();
					holder.encMethod = dis.readInt();
					holder.encUrl = dis.readUTF();
					holder.encRepeaterBytes = readBytes(dis);
					holder.encIVBytes = readBytes(dis);
					holder.encKeyFormat = readOptionalUTF(dis);
					holder.encKeyFormatVersion = readOptionalUTF(dis);
					holder.encPlayReadyHeader = readOptionalUTF(dis);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
					int tsType = dis.readByte();
					int tsCodec = dis.readByte();
					boolean key = dis.readByte() != 0;
					// The declared data length is kept apart from the actual payload length.
					int dataLen = dis.readInt();
					long timecode90 = dis.readLong();
					// The payload runs from the end of the info block to offset + len, e.g. offset
					// 0, len 1000, infoLen 60 gives dataOffset 62 and 938 bytes.
					holder.tsHolder = new CupertinoTSHolder(tsType, tsCodec, data, dataOffset, offset + len - dataOffset, holder.timecode, timecode90);
					holder.tsHolder.setKey(key);
					holder.tsHolder.setDataLen(dataLen);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					// A negative length throws NegativeArraySizeException, which turns the result
					// into null.
					byte[] videoInfo = new byte[dis.readInt()];
					dis.readFully(videoInfo);
					// A zero length leaves default codec info.
					if (videoInfo.length > 0)
						holder.codecInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] audioInfo = new byte[dis.readInt()];
					dis.readFully(audioInfo);
					if (audioInfo.length > 0)
						holder.codecInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any read error gives null, unlike short input, which gives an empty holder.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public CupertinoTSHolder getHolder()
	{
		return tsHolder;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
