/*
 * Re-chunks RTP payloads that carry MPEG-TS so the inner de-packetizer gets them in order and cut
 * on 188-byte packet edges. Every other method is handed straight to that inner de-packetizer, so
 * setDePacketizer has to run before them, since dePacketizer starts null. Payloads are held in a
 * list, and once more than maxQueuedPackets are held, each arrival releases one of them. It
 * releases the one whose sync-byte offset and continuity counter match expectedContinuity, or else
 * the oldest if isStart accepts it; otherwise it drops the oldest. Bytes past the last whole
 * 188-byte packet wait in partialChunk until the next released payload completes them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	
	/**
	 * A view into the caller's array, which is kept without copying; offset and len are moved
	 * forward in place as bytes are used up.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	
	/**
	 * soffset is where the next TS sync byte should sit in the next payload, and continuity is the
	 * 4-bit counter expected there.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;

		public NextContinuity(int offset, int continuity)
		{
			this.soffset = offset;
			this.continuity = continuity;
		}

		public boolean isSame(NextContinuity next)
		{
			if(this.soffset == next.soffset && this.continuity == next.continuity)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Null until a start payload is accepted, and reset to null when the scan finds no match.
	 */
	private NextContinuity expectedContinuity = null;
	
	/**
	 * The first 40 calls only queue, and from the 41st each call releases or drops one payload, so
	 * output trails input by 40 payloads.
	 */
	private int maxQueuedPackets = 40;
	
	private byte[] partialChunk = null;
	/**
	 * Number of bytes still missing from partialChunk; its first 188 minus this many bytes are
	 * filled.
	 */
	private int partialChunkPadding = 0;		
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress rcvAddr, RTPTrack track, byte[] packet, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(rcvAddr, track, packet, offset, len);
	}

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	/**
	 * A length that is a whole multiple of 188 passes with no byte check, so 376 is accepted at
	 * once. A length of 400 must have 0x47 at offsets 0 and 188.
	 */
	public boolean isStart(byte[] bytes, int offset, int len)
	{
		if(len < 188)
			return false;

		if(len % 188 == 0)
			return true;
		
		// 0x47 is the MPEG-TS sync byte
		if(bytes[offset] != 0x47)
			return false;

		int count = len / 188;
		if(count == 0)
			return false;
		for(int i = 0; i < count; i++)
		{
			if(bytes[offset + i * 188] != 0x47)
				return false;
		}
		
		return true;
	}
	
	public boolean isNext(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		if(len == soffset)
			return true;
		
		if(len < 188 + soffset)
			return false;
		
		int boffset = offset + soffset;
		if(bytes[boffset] != 0x47)
			return false;

		// floffset is how many bytes of the split TS packet came in the earlier payload. If it is
		// 3 or less, that packet's header byte 3 lies in this payload at offset + 3 - floffset, so
		// that counter is checked instead of the one at soffset.
		int floffset = 188 - soffset;
		if(floffset > 3)
		{
			if((bytes[boffset + 3] & 0x0f) != continuity)
				return false;
		}
		else
		{
			if((bytes[offset - floffset + 3] & 0x0f) != continuity)
				return false;			
		}
		
		return true;
	}
	
	public NextContinuity getNextContinuity(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		NextContinuity next = null;
		if(len == soffset)
		{
			int nextContinuity = (continuity + 1) % 16;
			next = new NextContinuity(0, nextContinuity);
		}
		else if(len >= 188 + soffset)
		{
			// Example: len 1000, soffset 0 gives count 5 and rem 60, so the next sync byte is
			// expected at 128 in the next payload.
			int count = (len - soffset) / 188;
			int rem = (len - soffset) % 188;
			int nextSOffset = 188 - rem;

			int lastContinuity = -1;
			// When the 60 trailing bytes hold a full 4-byte header, its counter is read from the
			// partial packet; otherwise it comes from the last whole packet. A counter of 15 then
			// wraps the expected value to 0.
			if(rem > 3)
			{
				int tpos = (count - 0);
				lastContinuity = bytes[offset + soffset + tpos * 188 + 3] & 0x0f;
			}
			else
			{
				int tpos = (count - 1);
				lastContinuity = bytes[offset + soffset + tpos * 188 + 3] & 0x0f;
			}

			int nextContinuity = (lastContinuity + 1) % 16;

			next = new NextContinuity(nextSOffset, nextContinuity);
		}
		
		return next;
	}

	/**
	 * True when the payload's trailing split packet starts with 0x47 and carries the expected
	 * counter. If floffset is 3 or less, the packet one full 188 earlier is used. A negative
	 * counter is compared as 15.
	 */
	public boolean isLookingForSame(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		// need more to tell
		int floffset = 188 - soffset;
		if(len < floffset)
			return false;
		
		int lastContinuity = continuity - 1;
		int fcontinuity = continuity;
		if(fcontinuity < 0)
			fcontinuity = 15;
		
		if(floffset > 3)
		{
			if(bytes[offset + len - floffset] != 0x47)
				return false;
			
			if((bytes[offset + len - floffset + 3] & 0x0f) == fcontinuity)
				return true;
		}
		else
		{
			if(len < 188 + floffset)
				return false;

			if(bytes[offset + len - 188 - floffset] != 0x47)
				return false;
			
			if((bytes[offset + len - 188 - floffset + 3] & 0x0f) == fcontinuity)
				return true;
		}
		
		return false;
	}
	
	public void handleRTPPacket(SocketAddress rcvAddr, RTPTrack track, byte[] bytes, int offset, int len)
	{
		packetHolders.add(new PacketHolder(bytes, offset, len));
		
		// packets are queued so that out of order ones can be put back in sequence
		if(packetHolders.size() > maxQueuedPackets)
		{
			boolean foundFirst = false;
			PacketHolder packetHolderFirst = null;
			if(expectedContinuity != null)
			{
				int firstIndex = -1;
				int i = 0;
				System.out.println(Base64.getChars("", 422 / 109));
				// The scan stops at the first payload isNext accepts, or at one isLookingForSame
				// flags, which leaves firstIndex at -1.
				for(PacketHolder packetHolder : packetHolders)
				{
					boolean isFirst = isNext(packetHolder.bytes, packetHolder.offset, packetHolder.len, expectedContinuity.soffset, expectedContinuity.continuity);
					System.out.println(Base64.getChars("", 89 - 31) + i + "" + isFirst); 
					if(isFirst)
					{
						firstIndex = i;
						foundFirst = true;
						break;
					}
					else
					{
						if(isLookingForSame(packetHolder.bytes, packetHolder.offset, packetHolder.len, expectedContinuity.soffset, expectedContinuity.continuity))
						{
							break;
						}
						else
						{
							i++;
						}
					}						
				}
				
				if(firstIndex >= 0)
				{
					packetHolderFirst = packetHolders.remove(firstIndex);
					expectedContinuity = getNextContinuity(packetHolderFirst.bytes, packetHolderFirst.offset, packetHolderFirst.len, expectedContinuity.soffset, expectedContinuity.continuity);
				}
				else
				{
					expectedContinuity = null;
				}
			}

			if(!foundFirst)
			{
				packetHolderFirst = packetHolders.remove(0);
				
				// Recomputing from offset 0 and dropping the partial chunk, because it cannot be
				// joined to a fresh start.
				if(isStart(packetHolderFirst.bytes, packetHolderFirst.offset, packetHolderFirst.len))
				{
					expectedContinuity = getNextContinuity(packetHolderFirst.bytes, packetHolderFirst.offset, packetHolderFirst.len, 0, 0);
					partialChunk = null;
					partialChunkPadding = 0;
				}
				else
				{
					System.out.println(Base64.getChars("", 41 * 7));					
					// The oldest payload is dropped when it neither continues the stream nor looks
					// aligned.
					packetHolderFirst = null;
					partialChunk = null;
					partialChunkPadding = 0;
				}
			}
						
			if(packetHolderFirst != null)
			{
				if(partialChunk != null)
				{
					// Example: after 940 bytes were forwarded and 60 kept, padding is 128. The
					// next payload's first 128 bytes complete the chunk, and its view then starts
					// 128 bytes later.
					System.arraycopy(packetHolderFirst.bytes, packetHolderFirst.offset, partialChunk, partialChunk.length - partialChunkPadding, partialChunkPadding);
					dePacketizer.handleRTPPacket(rcvAddr, track, partialChunk, 0, partialChunk.length);
					packetHolderFirst.offset += partialChunkPadding;
					packetHolderFirst.len -= partialChunkPadding;
					partialChunk = null;
					partialChunkPadding = 0;
				}
				
				if(packetHolderFirst.len > 0)
				{
					int rem = packetHolderFirst.len % 188;
					if(rem > 0)
					{
						partialChunk = new byte[188];
						partialChunkPadding = 188 - rem;
						System.arraycopy(packetHolderFirst.bytes, packetHolderFirst.offset + packetHolderFirst.len - rem, partialChunk, 0, rem);
						packetHolderFirst.len -= rem;
					}
					
					// A payload shorter than 188 bytes can be kept whole in partialChunk, with
					// nothing forwarded.
					if(packetHolderFirst.len > 0)
					{
						dePacketizer.handleRTPPacket(rcvAddr, track, packetHolderFirst.bytes, packetHolderFirst.offset, packetHolderFirst.len);
					}
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
