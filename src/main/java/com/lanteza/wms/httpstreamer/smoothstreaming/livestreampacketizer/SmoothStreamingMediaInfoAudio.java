/*
 * Carries the audio track settings of a Smooth Streaming stream and turns them into bytes and back
 * with DataOutputStream and DataInputStream, which use big-endian order. serialize writes a type
 * byte of 1, then bitrate, track duration, sampling rate, channels, bits per sample, packet size,
 * tag, FourCC and a length-prefixed wave format block. deserialize reads the same fields in the
 * same order, so both methods must change together. On a read error the fields read so far are
 * kept and the rest keep their initial values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio 
{
    /**
     * These initial values remain in any object whose deserialize stopped early.
     */
    private int audioBitrate = -1;
    private long audioTrackDuration = 0;	
    private byte[] audioWaveFormatEx = null;
    private int audioSamplingRate = -1;
    private int audioChannels = -1;
    private int audioBitsPerSample = 16;
    private int audioPacketSize = 4;
    private String audioTag = FileChunk.replace(35+30,"");
    private String audioFourCC = FileChunk.replace(-25-58,"");
	
	/**
	 * Returns a new object even when reading fails; the error is only logged.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int size)
	{
		SmoothStreamingMediaInfoAudio item = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, size);
			DataInputStream dis = new DataInputStream(bis);
			// The type byte is read and ignored; serialize always writes 1 here.
			@SuppressWarnings("unused")
			byte infoType = dis.readByte();								//0
			item.audioBitrate = dis.readInt();							//1-4
			item.audioTrackDuration = dis.readLong();					//5-12
			item.audioSamplingRate = dis.readInt();						//13-16
			item.audioChannels = dis.readInt();							//17-20
			item.audioBitsPerSample = dis.readInt();					//21-24
			item.audioPacketSize = dis.readInt();						//25-28
			// readUTF expects the 2-byte length prefix written by writeUTF, so the tag takes 2
			// plus its encoded length in bytes.
			item.audioTag = dis.readUTF();
			item.audioFourCC = dis.readUTF();
			short wave_format_len = dis.readShort();
			// A length of 0 leaves the array null, matching serialize, which writes 0 for a null
			// array; an empty array is therefore also read back as null.
			if (wave_format_len > 0)
			{
				item.audioWaveFormatEx = new byte[wave_format_len];
				dis.read(item.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.getChars("",83+73)+e.toString());		
		}
		
		return item;
	}
	
	/**
	 * Returns null if writing fails. The fixed part is 29 bytes: 1 type byte, 4 for bitrate, 8 for
	 * duration and 4 each for the four ints.
	 */
	public byte[] serialize()
	{
		byte data[] = null;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(bos);
			byte infoType = 1;
			dos.writeByte(infoType);
			dos.writeInt(audioBitrate);							//1-4
			dos.writeLong(audioTrackDuration);					//5-12
			dos.writeInt(audioSamplingRate);					//13-16
			dos.writeInt(audioChannels);						//17-20
			dos.writeInt(audioBitsPerSample);					//21-24
			dos.writeInt(audioPacketSize);						//25-28
			dos.writeUTF(audioTag);								//29-x
			dos.writeUTF(audioFourCC);
			// A null wave format is written as length 0 with no bytes after it.
			if (audioWaveFormatEx != null)
			{
				short wave_format_len = (short)audioWaveFormatEx.length;
				dos.writeShort(wave_format_len);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);
			
			data = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.getChars("",1528/238)+e.toString());		
		}
		
		return data;
	}
	
	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public String getAudioFourCC() {
		return audioFourCC;
	}
	
	public void setAudioFourCC(String audioFourCC) {
		this.audioFourCC = audioFourCC;
	}
	
	public long getAudioTrackDuration() {
		return audioTrackDuration;
	}
	
	public void setAudioTrackDuration(long audioTrackDuration) {
		this.audioTrackDuration = audioTrackDuration;
	}
	
	public byte[] getAudioWaveFormatEx() {
		return audioWaveFormatEx;
	}
	
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx) {
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	
	public int getAudioSamplingRate() {
		return audioSamplingRate;
	}
	
	public void setAudioSamplingRate(int audioSamplingRate) {
		this.audioSamplingRate = audioSamplingRate;
	}
	
	public int getAudioChannels() {
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}
	
	public int getAudioBitsPerSample() {
		return audioBitsPerSample;
	}
	
	public void setAudioBitsPerSample(int audioBitsPerSample) {
		this.audioBitsPerSample = audioBitsPerSample;
	}
	
	public int getAudioPacketSize() {
		return audioPacketSize;
	}
	
	public void setAudioPacketSize(int audioPacketSize) {
		this.audioPacketSize = audioPacketSize;
	}
	
	public String getAudioTag() {
		return audioTag;
	}
	
	public void setAudioTag(String audioTag) {
		this.audioTag = audioTag;
	}
}
