/*
 * Wraps one AMF packet with its two timecodes, media type, codec and flags. Once holders are
 * added, it acts as a group of such holders instead. Each holder keeps a running byte length in
 * which audio packets of codec 10 count five extra bytes and codec-config packets are left out. A
 * group takes its packet and timecodes from its first member, and its duration from the span
 * between the first member's timecode and the latest one's.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	public LiveStreamPacketizerPacketHolder()
	{
		
	}
	
	/**
	 * Counts the packet toward dataLen without checking the codec-config flag, which this
	 * constructor leaves false; packetCount stays zero.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet,long timecode90)
	{
		this.packet=packet;
		this.timecode90=timecode90;
		if (packet != null)
			dataLen+=computePacketSize(packet);
	}

	/**
	 * Codec-config packets add nothing to dataLen here, matching addHolder, so config packets
	 * never count toward a holder's length.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig,long timecode,long timecode90)
	{
		this.packet=packet;
		this.type=type;
		this.codec=codec;
		this.codecConfig=codecConfig;
		this.timecode=timecode;
		this.timecode90=timecode90;
		if (packet != null && !codecConfig)
			dataLen+=computePacketSize(packet);
	}

	/**
	 * Returns the packet's size, plus five for audio packets (type 8) whose FLV audio codec is 10;
	 * for example, a 400-byte AAC packet counts as 405.
	 */
	private final int computePacketSize(AMFPacket p)
	{
		int dataLen = p.getSize();
		if (p.getType() == 8) // audio
		{
			int rtmpAudioCodec = FLVUtils.getAudioCodec(p);
			if (rtmpAudioCodec == 10) // AAC
				dataLen += 5;
		}
		return dataLen;
	}
	
	private AMFPacket packet=null;
	private List<LiveStreamPacketizerPacketHolder> holders=null;
	private long timecode90=0;
	private long timecode=0;
	private int duration=0;
	private int codec=0;
	private int type=0;
	private boolean codecConfig=false;
	private boolean key=false;
	private int packetCount=0;
	private boolean forceFlush=false;
	private int dataLen=0;
	private IMediaCodecInfo codecInfo=null;
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode=timecode;
	}
	
	public void setTimecode90(long timecode90)
	{
		this.timecode90=timecode90;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 * Appends a member; non-config members raise packetCount and dataLen, while config members are
	 * kept but counted in neither. Calling this makes the holder a group, because isGroup only
	 * checks that the list exists.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders=new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen+=computePacketSize(holder.getPacket());
		}
		// The first member sets the group's packet and both timecodes; each later one sets
		// duration to its timecode minus the first member's, so members at 1000, 1033 and 1066
		// leave duration 66. If members arrive out of timecode order, the duration can shrink or
		// go negative.
		if (holders.size() == 1)
		{
			this.packet=holder.packet;
			this.timecode=holder.timecode;
			this.timecode90=holder.timecode90;
		}
		else if (holders.size() > 1)
			this.duration=(int)(holder.timecode-this.timecode);
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec=codec;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type=type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig=codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean key)
	{
		this.key=key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush=forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}
	
	/**
	 * Overwrites the running length built up by the constructors and addHolder.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen=dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo=codecInfo;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 2 - -19),type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen); 
	}
}
