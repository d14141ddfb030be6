/*
 * Collects one output chunk as an ordered list of byte blocks with a running byte total, alongside
 * its timing, encryption settings, sample counters, codec info and metadata holder. addBlock
 * appends blocks and insertBlock places them at an index, and both add their length to size. The
 * header helpers build small byte blocks and pass them through those same methods. Because
 * addMDATHeader reads size, it has to run after all payload blocks are in.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the block lengths added through addBlock and insertBlock; setSize and setBlockList
	 * can leave it out of step with blockList.
	 */
	private int size = 0;
	/**
	 * Tracked separately from size and changed only through setDataSize and incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until a start timecode is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] buffer, int offset, int length)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, length));
		size += length;
	}
	
	public void insertBlock(int index, byte[] buffer, int offset, int length)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(buffer, offset, length));
		size += length;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		// Replaces the list without recomputing size, so callers must keep size in step
		// themselves.
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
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

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int add)
	{
		this.dataSize += add;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public void addRTMPHeader(int type, int len, long timecode)
	{
		// Builds an 11-byte header: one type byte, the length as three big-endian bytes, the low
		// 24 bits of the timecode big-endian followed by its high byte, then three zero bytes.
		int offset = 0;
		byte[] rtmpBuf = new byte[11];
		rtmpBuf[offset+0] = (byte)type;
		offset++;
		rtmpBuf[offset+0] = (byte)(((len)>>16)&0xFF);
		rtmpBuf[offset+1] = (byte)(((len)>>8)&0xFF);
		rtmpBuf[offset+2] = (byte)((len)&0xFF);
		offset+=3;

		// For example, timecode 0x12345678 is written as 34 56 78 12.
		rtmpBuf[offset+0] = (byte)((timecode>>16)&0xFF);
		rtmpBuf[offset+1] = (byte)((timecode>>8)&0xFF);
		rtmpBuf[offset+2] = (byte)(timecode&0xFF);
		rtmpBuf[offset+3] = (byte)((timecode>>24)&0xFF);
		offset+=4;
		rtmpBuf[offset+0] = 0;
		rtmpBuf[offset+1] = 0;
		rtmpBuf[offset+2] = 0;
		offset+=3;

		addBlock(rtmpBuf, 0, rtmpBuf.length);
	}
	
	public void addRTMPFooter(int len)
	{
		int offset = 0;
		byte[] rtmpBuf = new byte[4];
		// Writes len plus the 11-byte header length as four big-endian bytes; len 1000 gives 1011,
		// which is written as 00 00 03 F3.
		len += 11;
		rtmpBuf[offset+0] = (byte)((len>>24)&0xFF);
		rtmpBuf[offset+1] = (byte)((len>>16)&0xFF); 
		rtmpBuf[offset+2] = (byte)((len>>8)&0xFF); 
		rtmpBuf[offset+3] = (byte)(len&0xFF);
		addBlock(rtmpBuf, 0, rtmpBuf.length);
	}
	
	public void addMDATHeader()
	{
		// add MDAT box
		byte[] flvHeader = new byte[8];
		// The box length is the current size plus its own 8 bytes; a size of 1000 writes 1008, and
		// insertBlock then raises size to 1008 as well.
		BufferUtils.intToByteArray(size+8, flvHeader, 0, 4);
		
		System.arraycopy(FileChunk.replace(156/35, "iags").getBytes(), 0, flvHeader, 4, 4);
		
		// Inserted at index 0 so it comes before every block already added.
		insertBlock(0, flvHeader, 0, flvHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
