/*
 * Holds a single AMF packet with its timing, codec and key flags, or acts as a group of child
 * holders. addHolder builds a group: the first child supplies the group's packet, timecodes and
 * metadata packet, while each later child extends the duration. Each non-config child adds to
 * packetCount and dataLen. getFirstPacket and getLastPacket recurse through nested groups down to
 * a leaf packet. Encryption info is collected alongside in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
		private AMFPacket packet = null;
		/**
		 * metadata packet related to the main packet
		 */
		private AMFPacket metaDataPacket = null;
		/**
		 * Stays null until the first addHolder call, and isGroup relies on that.
		 */
		private List<DvrPacketHolder> holders = null;

		/**
		 * A value of -1 means the timecode has not been set.
		 */
		private long packetTimecode = -1;
		private long packetTimecode90 = -1;
		private long utcTimecode = -1;
		/**
		 * For a single packet this is the packet's timecode cut to int. For a group it is the span
		 * from the first child's timecode to the end of the last child added.
		 */
		private int duration = 0;
		private int codec = 0;
		private int type = 0;
		private boolean codecConfig = false;
		private boolean key = false;
		/**
		 * Counts only non-config children added through addHolder, so the single-packet
		 * constructor leaves it at 0.
		 */
		private int packetCount = 0;
		private int dataLen = 0;
		
		private IMediaCodecInfo codecInfo = null;
		
		private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		
		public DvrPacketHolder()
		{
			
		}
		
		public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
		{
			this.packet = packet;
			this.type = type;
			this.codec = codec;
			this.codecConfig = codecConfig;
			this.packetTimecode = packetTimecode;
			this.packetTimecode90 = packetTimecode90;
			
			// Codec config packets add nothing to dataLen and leave duration at 0.
			if (packet != null && !codecConfig)
			{
				this.dataLen += getPacketDataLen(packet);
				this.duration = (int)packet.getTimecode();
			}
			
		}
		
		//Packet size, plus 5 bytes for AAC audio packets
		private final int getPacketDataLen(AMFPacket pkt){		        
		    // Example: a packet of size 200 with type 8 and audio codec 10 gives 205, and any
		    // other packet gives its plain size.
		    int packetDataLen=pkt.getSize();
		    //Audio codec is AAC 
		   if(pkt.getType()== 8){
		       int audioCodec = FLVUtils.getAudioCodec(pkt);
             if(audioCodec == 10){
                 packetDataLen +=5;
             }
		   }      
		    return packetDataLen;        
		}

		public AMFPacket getPacket()
		{
			return packet;
		}
		
		public void setPacketTimecode(long packetTimecode)  
		{ 
			this.packetTimecode = packetTimecode;
		}
		
		public long getPacketTimecode()  
		{ 
			return this.packetTimecode;
		}
		
		public void setPacketTimecode90(long packetTimecode90)  
		{ 
			this.packetTimecode90 = packetTimecode90;
		}
		
		public long getPacketTimecode90()
		{ 
			return this.packetTimecode90;
		}
		
		public void setUtcTimecode(long utcTimecode)
		{ 
			this.utcTimecode = utcTimecode;
		}
		
		public long getUtcTimecode()
		{ 
			return this.utcTimecode;
		}

		/**
		 * Appends a child and updates this group's totals. Call it in timecode order, because the
		 * duration is measured from the first child.
		 */
		public void addHolder(DvrPacketHolder holder)
		{
			if (holders == null)
			{
				holders = new ArrayList<DvrPacketHolder>();
			}
			holders.add(holder);
			if (!holder.isCodecConfig())
			{
				packetCount++;
				// Adds the length of the child's own packet, not the child's accumulated dataLen.
				dataLen += getPacketDataLen(holder.getPacket());
			}
			// Only the first child sets the packet, the timecodes and the metadata packet.
			// utcTimecode is not copied from it.
			if (holders.size() == 1)
			{
				packet = holder.packet;
				packetTimecode = holder.packetTimecode;
				packetTimecode90 = holder.packetTimecode90;
				this.metaDataPacket = holder.metaDataPacket;
			}
			else
			if (holders.size() > 1)
			{
				// Recomputed on every add. Example: first child at 1000, new child at 1040 with
				// duration 20 gives 1040 - 1000 + 20 = 60.
				duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
			}
			
		}
		
		public boolean isGroup()
		{
			return holders != null;
		}
		
		public List<DvrPacketHolder> getHolders()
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
			this.codec = codec;
		}

		public int getType()
		{
			return type;
		}
		
		public void setType(int type)
		{
			this.type = type;
		}

		public boolean isCodecConfig()
		{
			return codecConfig;
		}
		
		public void setCodecConfig(boolean codecConfig)
		{
			this.codecConfig = codecConfig;
		}

		public boolean isKey()
		{
			return key;
		}
		
		public void setKey(boolean key)
		{
			this.key = key;
		}

		public int getDuration()
		{
			return this.duration;
		}
		
		public int getDataLen()
		{
			return dataLen;
		}
		public void setDataLen(int len)
		{
			this.dataLen = len;
		}
		
		public IMediaCodecInfo getCodecInfo()
		{
			return codecInfo;
		}
		
		public void setCodecInfo(IMediaCodecInfo codecInfo)
		{
			this.codecInfo = codecInfo;
		}
		
		public AMFPacket getMetaDataPacket()
		{
			return metaDataPacket;
		}
		
		public void setMetaDataPacket(AMFPacket packet)
		{
			this.metaDataPacket = packet;
		}
		
		/**
		 * Keeps descending into the last child until it reaches a non-group holder, and returns
		 * that holder's packet.
		 */
		public static AMFPacket getLastPacket(DvrPacketHolder holder)
		{
			AMFPacket res = null;
			
			if (holder.isGroup())
			{
				List<DvrPacketHolder> holders = holder.getHolders();
				DvrPacketHolder lastHolder = holders.get(holders.size() - 1);
				res = getLastPacket(lastHolder);
			}
			else
			{
				res = holder.getPacket();
			}
			
			return res;
		}

		/**
		 * Keeps descending into child 0 until it reaches a non-group holder.
		 */
		public static AMFPacket getFirstPacket(DvrPacketHolder holder)
		{
			AMFPacket res = null;
			
			if (holder.isGroup())
			{
				List<DvrPacketHolder> holders = holder.getHolders();
				DvrPacketHolder firstHolder = holders.get(0);
				res = getFirstPacket(firstHolder);
			}
			else
			{
				res = holder.getPacket();
			}
			
			return res;
		}

		public void addEncryption(IDvrEncryptionInfo encryptionInfo)
		{
			if (encryptions == null)
			{
				encryptions = new DvrEncryptionInfoHolder();
			}
			encryptions.addEncryption(encryptionInfo);
			
		}
		
		public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfo)
		{
			if (encryptions == null)
			{
				encryptions = new DvrEncryptionInfoHolder();
			}
			encryptions.addEncryptions(encryptionInfo);
			
		}
		
		public DvrEncryptionInfoHolder getEncryptions()
		{
			return encryptions;
		}
		
		@Override
		public String toString()
		{
			// The key and config markers are inserted only when their flags are set, otherwise
			// empty strings take their place.
			String res = String.format(FileChunk.replace(-3 - -60, ""), key ? FileChunk.replace(44 - 15, "") : "", codecConfig ? FileChunk.replace(5 * 37, "") : "");
			
			String packetStr = "";
			
			if (type == 8) 
			{
				packetStr = "";
			}
			else
			if (type == 9)
			{
				packetStr = "";
			}

			// encryptions.size() is read without a null check, because the field is set when the
			// holder is created and addEncryption only recreates it when it is null.
			String res2 = String.format(FileChunk.replace(621 / 142, "")
					, packetStr, packetTimecode, utcTimecode, duration, res, codec, packetCount, dataLen
					, encryptions.size()
					, packet);
			return res2;
		}
}
