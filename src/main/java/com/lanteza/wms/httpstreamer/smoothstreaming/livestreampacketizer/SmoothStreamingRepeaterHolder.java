package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One item handed to a repeater, tagged with its track type and a sequence number: a fragment
 * start or end, a media packet, a fragment header, a clear, PlayReady key info or a message.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_FRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	private int repeaterType = 0;
	private int type = 0;
	/**
	 * -1 until SmoothStreamingRepeaterList.addRepeaterItem assigns one.
	 */
	private long sequence = -1;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	private static byte[] readBlock(DataInputStream dis, int lenBytes) throws IOException
	{
		// A 2-byte length is read unsigned, so 0 to 65535. A negative 4-byte length gives an empty
		// block and reads nothing. A length past the end of the stream makes readFully throw
		// EOFException.
		int len = lenBytes == 2 ? dis.readShort() & 0xffff : dis.readInt();
		byte[] block = new byte[Math.max(len, 0)];
		dis.readFully(block);
		return block;
	}

	// the serialized form of PlayReadyKeyInfo: version, type, algorithm, iv length, key id, seed, content key, checksum, licence url
	private static PlayReadyKeyInfo readPlayReadyKeyInfo(DataInputStream dis) throws IOException
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		// The version and type bytes are skipped without checking.
		dis.readByte();
		dis.readByte();
		keyInfo.setAlgorithmId(dis.readInt());
		keyInfo.setIvLen(dis.readInt());
		byte[] keyId = readBlock(dis, 2);
		byte[] seed = readBlock(dis, 2);
		byte[] contentKey = readBlock(dis, 2);
		byte[] checksum = readBlock(dis, 2);
		byte[] licenseURL = readBlock(dis, 2);
		// An empty block is stored as null, so a zero length and an absent value look the same to
		// callers.
		keyInfo.setKeyId(keyId.length > 0 ? keyId : null);
		keyInfo.setSeed(seed.length > 0 ? seed : null);
		keyInfo.setContentKey(contentKey.length > 0 ? contentKey : null);
		keyInfo.setChecksum(checksum.length > 0 ? checksum : null);
		// Decoded with the platform default charset.
		keyInfo.setLicenseURL(licenseURL.length > 0 ? new String(licenseURL) : null);
		return keyInfo;
	}

	/*
	 * Layout: 2 byte info length, info (version, repeater type, media type, fragment id, start and end time,
	 * type specific fields), followed by the media packet or fragment header bytes.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Input shorter than 4 bytes gives an empty holder with repeater type 0, not null.
			if (len < 4)
				return holder;

			int infoLen = BufferUtils.byteArrayToInt(data, offset, 2);
			// The info block must fit after its 2-byte length; with len 20, infoLen can be at most
			// 18.
			if (infoLen > len - 2)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("deserialize: bad length: " + infoLen + "/" + len);
				return holder;
			}
			int dataOffset = offset + 2 + infoLen;
			// Everything after the info block is payload. With offset 0, len 100 and infoLen 40,
			// dataOffset is 42 and dataLen is 58.
			int dataLen = offset + len - dataOffset;
			// The stream covers only the info block, so a short info block throws here instead of
			// reading into the payload.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + 2, infoLen));

			dis.readByte(); // version
			// readByte is signed, so codes above 127 would come back negative; REPEATER_MSG (100)
			// still fits.
			holder.repeaterType = dis.readByte();
			holder.type = dis.readByte();
			// The common header is 1 + 1 + 1 + 8 + 8 + 8 = 27 bytes; type-specific fields follow
			// it.
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();

			// Start, end and clear items carry only the common fields.
			switch (holder.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
					// Packet fields take 1 + 8 + 4 + 1 = 14 bytes; the frame bytes are the payload
					// after the info block.
					holder.mediaPacket = new SmoothStreamingMediaPacket();
					holder.mediaPacket.setType(dis.readByte());
					holder.mediaPacket.setTimecode(dis.readLong());
					holder.mediaPacket.setCTTS(dis.readInt());
					holder.mediaPacket.setFrameType(dis.readByte());
					holder.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, dataOffset, dataLen));
					break;
				case REPEATER_FRAGMENTHEADER:
					// The media info has a 4-byte length prefix; an empty block leaves both infos
					// null.
					byte[] info = readBlock(dis, 4);
					if (info.length > 0)
					{
						// Type 8 is read as audio info and 9 as video info. Any other type gets
						// neither, but the header is still set.
						if (holder.type == 8)
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
						else if (holder.type == 9)
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, info.length);
					}
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(data, dataOffset, dataLen));
					break;
				case REPEATER_PLAYREADYKEYINFO:
					// A zero flag byte means no key info, so the field stays null.
					if (dis.readByte() != 0)
						holder.playReadyKeyInfo = readPlayReadyKeyInfo(dis);
					break;
				case REPEATER_MSG:
					// readUTF expects a 2-byte length followed by modified UTF-8.
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("deserialize: " + e.toString());
			// Any parse failure returns null, unlike the short-input and bad-length cases above,
			// which return an empty holder.
			holder = null;
		}
		return holder;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
