/*
 * Carries the video track settings of a Smooth Streaming stream and turns them into bytes and back
 * with Java data streams. serialize writes a type byte of 2, then bitrate, width, height, track
 * duration, FourCC, a length-prefixed codec private data block and finally the display width and
 * height. deserialize reads the display size only when the type byte is above 1, so a record of
 * type 1 reuses the coded width and height as the display size. On a read error the fields read so
 * far are kept.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo 
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	/**
	 * Returns a new object even when reading fails; the error is only logged.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int size)
	{
		SmoothStreamingMediaInfoVideo item = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, size);
			DataInputStream dis = new DataInputStream(bis);
			byte info_type = dis.readByte();
			item.videoBitrate = dis.readInt();
			// Copying the coded size into the display size gives a fallback that stays when the
			// record has no display fields.
			item.displayWidth = item.videoWidth = dis.readInt();
			item.displayHeight = item.videoHeight = dis.readInt();
			item.videoTrackDuration = dis.readLong();
			item.videoFourCC = dis.readUTF();
			short codecPrivateDataLen = dis.readShort();
			// A length of 0 leaves the array null, matching serialize, which writes 0 for a null
			// array.
			if (codecPrivateDataLen > 0)
			{
				item.videoCodecPrivateData = new byte[codecPrivateDataLen];
				dis.read(item.videoCodecPrivateData);
			}
			if (info_type > 1)
			{
				// newer versions also carry the display size
				item.displayWidth = dis.readInt();
				item.displayHeight = dis.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.replace(38 - -8,"")+e.toString());		
		}
		return item;
	}
	
	/**
	 * Returns null if writing fails. The fixed part before the FourCC is 21 bytes: 1 type byte,
	 * three 4-byte ints and an 8-byte duration.
	 */
	public byte[] serialize()
	{
		byte data[] = null;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Type 2 tells deserialize that the display size follows the codec data.
			byte infoType = 2;
			dos.writeByte(infoType);
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			dos.writeUTF(videoFourCC);
			if (videoCodecPrivateData != null)
			{
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);
			
			// The display size must stay last, after the codec data, because deserialize reads it
			// only after that block.
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			
			data = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.replace(62+23,"")+e.toString());		
		}
		
		return data;
	}
	
	public int getVideoBitrate() {
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	
	public String getVideoFourCC() {
		return videoFourCC;
	}
	
	public void setVideoFourCC(String videoFourCC) {
		this.videoFourCC = videoFourCC;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight() {
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration() {
		return videoTrackDuration;
	}
	
	public void setVideoTrackDuration(long videoTrackDuration) {
		this.videoTrackDuration = videoTrackDuration;
	}
	
	public byte[] getVideoCodecPrivateData() {
		return videoCodecPrivateData;
	}
	
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData) {
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	public int getDisplayWidth() {
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight() {
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
}
