package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One DVR chunk: timing fields, optional audio/video codec info and encryption info, and the raw
 * chunk bytes. serialize and deserialize convert it to and from a versioned binary form.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	private long dvrStart = 0;
	private int duration = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int bitrate = 0;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private DvrEncryptionInfoHolder encrypts = null;
	private byte[] bytes = null;

	/**
	 * Copies every field from chunk. Codec info and the encryption holder are rebuilt as new
	 * objects, so this chunk does not share them with chunk. A null in chunk leaves the field null
	 * here.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		this.dvrStart = chunk.dvrStart;
		this.duration = chunk.duration;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.bitrate = chunk.bitrate;
		this.mediaInfoAudio = null;
		if (chunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		this.mediaInfoVideo = null;
		if (chunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		this.encrypts = null;
		if (chunk.encrypts != null)
		{
			this.encrypts = new DvrEncryptionInfoHolder();
			this.encrypts.addEncryptions(chunk.encrypts.getEncrypts());
		}
		// The array is cloned, so later writes to chunk's bytes do not show up here.
		this.bytes = chunk.bytes == null ? null : chunk.bytes.clone();
	}

	/**
	 * Layout: version byte 1, dvrStart, duration, utcStart, packetStart, packetStart90, bitrate,
	 * then four length-prefixed blocks: audio, video, encryption, bytes. The order must match
	 * deserialize. If any step throws, the error is logged and whatever was written so far is
	 * returned.
	 */
	public byte[] serialize(boolean skipBytes)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try
		{
			os.writeByte(1); // version
			os.writeLong(dvrStart);
			os.writeInt(duration);
			os.writeLong(utcStart);
			os.writeLong(packetStart);
			os.writeLong(packetStart90);
			os.writeInt(bitrate);
			writeBlock(os, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBlock(os, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			writeBlock(os, encrypts == null ? null : encrypts.serialize());
			// With skipBytes the payload block is written with length 0, so it reads back as null.
			writeBlock(os, skipBytes ? null : bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	private final void writeBlock(DataOutputStream os, byte[] block) throws IOException
	{
		// A null array and an empty array both write length 0, and both read back as null.
		int len = block == null ? 0 : block.length;
		os.writeInt(len);
		if (len > 0)
			os.write(block);
	}

	/**
	 * Reads the layout written by serialize. On a short or malformed buffer the error is logged;
	 * fields read before the failure keep their new values and the rest keep their old ones.
	 */
	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The version byte is read past, not checked.
			bb.get(); // version
			dvrStart = bb.getLong();
			duration = bb.getInt();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();
			bitrate = bb.getInt();

			byte[] block = readBlock(bb);
			mediaInfoAudio = null;
			if (block != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(block, 0, block.length);
			}
			block = readBlock(bb);
			mediaInfoVideo = null;
			if (block != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(block, 0, block.length);
			}
			block = readBlock(bb);
			encrypts = null;
			if (block != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(block);
			}
			bytes = readBlock(bb);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("deserialize: " + e.toString());
		}
	}

	private final byte[] readBlock(ByteBuffer bb)
	{
		int len = bb.getInt();
		// A zero or negative length means the block is absent, so null is returned rather than an
		// empty array.
		if (len <= 0)
			return null;
		byte[] block = new byte[len];
		bb.get(block);
		return block;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}
}
