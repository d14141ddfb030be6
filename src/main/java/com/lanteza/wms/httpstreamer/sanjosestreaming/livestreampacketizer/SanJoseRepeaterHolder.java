/*
 * Holds one repeater record, which is a typed entry (start, end, transport-stream packets, reset,
 * codec info, metadata or text message), and converts it to and from a binary form. serialize
 * writes a header of a 2-byte length prefix, a version byte, the type byte, timecode, sequence and
 * chunk id, followed by fields that depend on the type. For TS and metadata records the packet
 * bytes are not copied into the header; they are handed back as a separate block range.
 * deserialize expects those packet bytes to follow the header directly. The typed constructors
 * fill only the fields their kind uses, and createRepeaterMessage builds a text-message record.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SanJoseRepeaterHolder
{
	public static final int REPEATER_START = 1; 			// data present? yes (key info)
	public static final int REPEATER_END = 2;	 			// data present? no
	public static final int REPEATER_TS = 3;	 			// data present? yes (all transport stream packets) 
	public static final int REPEATER_RESET  = 4;			// data present? no
	public static final int REPEATER_SETCODECINFOVIDEO = 5;	// data present? -- yes (codec info)
	public static final int REPEATER_SETCODECINFOAUDIO = 6; // data present? -- yes (codec info)
	/**
	 * Metadata records use exactly the same layout as TS records in both serialize and
	 * deserialize.
	 */
	public static final int REPEATER_METADATA = 7;
	/**
	 * Message records carry one UTF string, and serialize leaves their serialized type equal to
	 * this code instead of 9.
	 */
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0; 
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder tsHolder = null; 
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	/**
	 * serialize writes the length of this array as a 16-bit short, and deserialize only reads
	 * bytes back when that short is positive.
	 */
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Leaves the type at 0, which neither switch handles, so a record built this way serializes to
	 * the bare common header.
	 */
	public SanJoseRepeaterHolder()
	{
		
	}
	
	// REPEATER_START
	public SanJoseRepeaterHolder(long pSequence, int chunkID, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = pSequence;
		this.chunkId = chunkID;		
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;		
	}
	
	// REPEATER_END
	public SanJoseRepeaterHolder(long pSequence, int chunkID, long timecode)
	{
		this.sequence = pSequence;
		this.chunkId = chunkID;		
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	// REPEATER_TS
	public SanJoseRepeaterHolder(long pSequence, int chunkID, SanJoseTSHolder tsHolder)
	{
		this.sequence = pSequence;
		this.chunkId = chunkID;
		this.tsHolder = tsHolder;
		// The timecode is taken from the packet holder, so tsHolder must not be null here.
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	// REPEATER_RESET
	public SanJoseRepeaterHolder(long pSequence)
	{
		this.sequence = pSequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Maps a type code to its display name; codes outside the switch keep the default value set
	 * first.
	 */
	public static String repeaterTypeToString(final int repeaterType)
    {
        String ret = Base64.getChars("", 588 / 139);
        switch (repeaterType)
        {
            case 0x01:
                ret = FileChunk.replace(36 + 35, "");
                break;
            case 0x02:
                ret = Base64.getChars("", 23 * 25);
                break;
            case 0x03:
                ret = FileChunk.replace(46 - -2, "");
                break;
            case 0x04:
                ret = Base64.getChars("", -12 - 40);
                break;
            case 0x05:
                ret = FileChunk.replace(44 - -39, "");
                break;
            case 0x06:
                ret = FileChunk.replace(33 * 5, "");
                break;
            case 0x07:
                ret = FileChunk.replace(1142 / 209, "");
                break;
            case 0x64:
                ret = Base64.getChars("", 61 * 59);
                break;
        }
        return ret;
    }
	
	/**
	 * Parses one record whose 2-byte length prefix begins at ioffset, where ilen covers the header
	 * plus any packet bytes. Returns an empty type-0 holder when the input is too short or the
	 * prefix overruns ilen, and returns null when parsing throws.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int ioffset, int ilen)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		
		try
		{
			// Fewer than 4 bytes cannot hold even the length prefix plus the version and type
			// bytes.
			if (ilen < 4)
				return repeaterHolder;
			
            final byte byteLength = 2;
			int infooffset = 0;
			// This is the header length that serialize stores, which excludes the two prefix bytes
			// themselves.
			int infolen = BufferUtils.byteArrayToInt(data, (ioffset + infooffset), byteLength);
			infooffset += byteLength;
			// Example: ilen 30 with infolen 40 gives 40 > 28, so the error is logged and the empty
			// holder is returned.
			if (infolen > (ilen - infooffset))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace(731 / 154, "") + infolen + "" + ilen);
				return repeaterHolder;
			}

			// Bounding the stream to infolen keeps header reads out of the packet bytes; reading
			// past it throws EOFException, which ends in a null result.
			ByteArrayInputStream bais = new ByteArrayInputStream(data, (ioffset + infooffset), infolen);
			DataInputStream dis = new DataInputStream(bais);
			
			// infooffset now points at the first byte after the header, where the packet data of
			// TS and metadata records begins.
			infooffset += infolen;
			
			dis.readByte(); // version
			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();

			switch(repeaterHolder.repeaterType)
			{
				case SanJoseRepeaterHolder.REPEATER_START:
					repeaterHolder.streamMode = dis.readInt(); // stream mode
					repeaterHolder.videoCodec = dis.readInt(); // video codec
					repeaterHolder.audioCodec = dis.readInt(); // audio codec
					repeaterHolder.encUrl = dis.readUTF();
                    // The count is a signed short; when it is zero or negative encRepeaterBytes
                    // stays null.
                    final short cnt = dis.readShort();
                    if (cnt > 0)
					{
						repeaterHolder.encRepeaterBytes = new byte[cnt];
						dis.read(repeaterHolder.encRepeaterBytes);
					}
					break;
								
				case SanJoseRepeaterHolder.REPEATER_END:
					// no other contents
					break;
					
				case SanJoseRepeaterHolder.REPEATER_METADATA:
				case SanJoseRepeaterHolder.REPEATER_TS:

					// These four reads must match the write order in serialize exactly.
					byte tstype = dis.readByte();
					int tsduration = dis.readInt();
					byte tscodec = dis.readByte();
                    final boolean keyframe = dis.readByte() != 0;

					// Example: ioffset 0, ilen 1000 and infolen 40 give infooffset 42, so the
					// holder gets the 958 bytes starting at offset 42.
					repeaterHolder.tsHolder = new SanJoseTSHolder(tstype, tscodec, data, (ioffset + infooffset), ilen - infooffset, repeaterHolder.timecode);
					repeaterHolder.tsHolder.setKey(keyframe);
					repeaterHolder.tsHolder.setDuration(tsduration);
					break;
	
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
					// The codec object is created even when the size is 0, in which case it is
					// returned without being deserialized.
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
                    final int sz = dis.readInt();
					if (sz > 0)
					{
						byte[] vbuffer = new byte[sz];
						dis.read(vbuffer);
						repeaterHolder.codecInfoVideo.deserialize(vbuffer, 0, vbuffer.length);
					}
					break;
					
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
					repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
                    final int szz = dis.readInt();
					if (szz > 0)
					{
						byte[] abuffer = new byte[szz];
						dis.read(abuffer);	
						repeaterHolder.codecInfoAudio.deserialize(abuffer, 0, abuffer.length);
					}
					break;
				case REPEATER_MSG:
					repeaterHolder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Unlike the early returns above, any exception during parsing makes the caller
			// receive null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 59 * 5) + e.toString());
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}
	
	/**
	 * Sequence, timecode and chunk id stay 0 on the message record.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		
		return repeaterHolder;
	}
	
	/**
	 * Builds the header bytes; for TS and metadata records the packet data is returned as a
	 * separate data, doffset and dlen range. If an exception occurs it is logged and the result is
	 * returned with no header set.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{    
		SanJoseRepeaterHolderSerialized serializedHolder = new SanJoseRepeaterHolderSerialized();
		
		serializedHolder.timecode = this.timecode;
		serializedHolder.type = this.repeaterType;
		String tsErr = null;
		    		    		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// This placeholder is overwritten once the total header length is known.
			dos.writeShort(0); // length of serialized data, filled in below
			dos.writeByte(1); // version
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			
			switch (this.repeaterType)
			{
				case REPEATER_START:
					// Every type handled here except messages reports serialized type 9; reset and
					// unknown types keep repeaterType.
					serializedHolder.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					if (encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					} 
					else
					{
						// A null array is written as count 0, which deserialize turns back into
						// null.
						dos.writeShort(0);
					} 
					break;
					
				case REPEATER_END:
					serializedHolder.type = 9;
					break;
					
				case REPEATER_METADATA:
				case REPEATER_TS:
					serializedHolder.type = 9;
					// tsHolder must be set; a null holder throws, and the catch below leaves the
					// header unset.
					dos.writeByte(this.tsHolder.getType());
					dos.writeInt(this.tsHolder.getDuration());
					dos.writeByte(this.tsHolder.getCodec());
					dos.writeByte(this.tsHolder.isKey() ? 1 : 0);
					// The packet block is referenced here, not appended to the header.
					serializedHolder.data = this.tsHolder.getBlock();
					serializedHolder.doffset = this.tsHolder.getOffset();
					serializedHolder.dlen = this.tsHolder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					serializedHolder.type = 9;
					if (this.codecInfoVideo != null)
					{
						final int sz = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(sz);
						byte[] vbuffer = new byte[sz];
						this.codecInfoVideo.serialize(vbuffer, 0);
						dos.write(vbuffer);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					serializedHolder.type = 9;
					if (this.codecInfoAudio != null)
					{
						final int asz = this.codecInfoAudio.getSerializeSize();
						dos.writeInt(asz);
						byte[] abuffer = new byte[asz];
						this.codecInfoAudio.serialize(abuffer, 0);
						dos.write(abuffer);
					}
					else
						dos.writeInt(0);	
					break;
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
			}

			byte[] headerbytes = baos.toByteArray();
            final int hLen = headerbytes.length;
			// Example: an END record has 2+1+1+8+8+4 = 24 header bytes, so 22 is written into the
			// first two bytes.
			BufferUtils.intToByteArray(hLen - 2, headerbytes, 0, 2); // update first two bytes with actual length (minus 2 for the length field)
			serializedHolder.header = headerbytes;
			serializedHolder.hoffset = 0;
			serializedHolder.hlen = hLen;
		}
		catch (Exception e)
		{
			tsErr = e.toString();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 214 / 34) + tsErr);		
		}
		
		return serializedHolder;
	}

	public int getChunkId()
    {
        return chunkId;
    }

	public void setChunkId(int chunkId)
    {
        this.chunkId = chunkId;
    }

	public int getStreamMode()
    {
        return streamMode;
    }

	public void setStreamMode(int streamMode)
    {
        this.streamMode = streamMode;
    }

	public int getVideoCodec()
    {
        return videoCodec;
    }

	public void setVideoCodec(int videoCodec)
    {
        this.videoCodec = videoCodec;
    }

	public int getAudioCodec()
    {
        return audioCodec;
    }

	public void setAudioCodec(int audioCodec)
    {
        this.audioCodec = audioCodec;
    }

	public long getTimecode()
    {
        return timecode;
    }

	public void setTimecode(long timecode)
    {
        this.timecode = timecode;
    }

	/**
	 * Returns the packet holder, which is set only for TS and metadata records.
	 */
	public SanJoseTSHolder getHolder()
    {
        return tsHolder;
    }

	public void setHolder(SanJoseTSHolder holder)
    {
        this.tsHolder = holder;
    }

	public long getSequence()
    {
        return sequence;
    }

	public void setSequence(long sequence)
    {
        this.sequence = sequence;
    }

	public int getRepeaterType()
    {
        return repeaterType;
    }

	/**
	 * Changing the type changes which fields serialize writes and which serialized type it
	 * reports.
	 */
	public void setRepeaterType(int repeaterType)
    {
        this.repeaterType = repeaterType;
    }

	public String getEncUrl()
    {
        return encUrl;
    }

	public void setEncUrl(String encUrl)
    {
        this.encUrl = encUrl;
    }

	public byte[] getEncRepeaterBytes()
    {
        return encRepeaterBytes;
    }

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
    {
        this.encRepeaterBytes = encRepeaterBytes;
    }

	public String getRepeaterMessage()
    {
        return repeaterMessage;
    }

	public void setRepeaterMessage(String repeaterMessage)
    {
        this.repeaterMessage = repeaterMessage;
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
