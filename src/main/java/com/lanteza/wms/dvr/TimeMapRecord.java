package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/**
 * Sets up the data structure for the time map tracking of media recorded<br>
 * 
 *
 */
public class TimeMapRecord
{
	public long dvrTime = 0;					// DVR timecode of media recorded
	public long packetTimecode = 0;				// Wowza Streaming Engine packet arrival timecode
	private long reserved = 0;					// Reserved value - serialized and compared but otherwise unused
	public long utcTimecode = 0;				// UTC timecode of media being recorded
	public String name = null;					// Name of the time map entry

	public TimeMapRecord()
	{
		
	}
	
	/**
	 * Create an entry for the time map
	 * 
	 * @param dvrTimecode
	 * @param packetTimecode
	 * @param utcTimecode
	 */
	public TimeMapRecord( long dvrTimecode, long packetTimecode, long utcTimecode )
	{
		super();
		
		this.dvrTime = dvrTimecode;
		this.packetTimecode = packetTimecode;

		this.utcTimecode = utcTimecode;
	}
	
	public TimeMapRecord( long dvrTimecode, long packetTimecode, long utcTimecode, String name )
	{
		this(dvrTimecode, packetTimecode, utcTimecode);
		this.name = name;
	}

	
	public boolean equals( TimeMapRecord trm )
    {
		if ( 
			(this.dvrTime != trm.dvrTime)  
			|| (this.packetTimecode != trm.packetTimecode)
			|| (this.reserved != trm.reserved)
			|| (this.utcTimecode != trm.utcTimecode)
	    )
			return false;
		

		return true;
    }

	@Override
    public int hashCode()
    {
		final int prime = 31;
		int result = super.hashCode();

		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + reserved);
		result = (int) (prime * result + utcTimecode);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		
		return result;
    }
	
	/**
	 * Get the dvr timecode 
	 * 
	 * @return DVR timecode
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	/**
	 * Get the packet arrival timecode
	 * 
	 * @return packet arrival timecode
	 */
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	/**
	 * Get the UTC timecode 
	 * 
	 * @return UTC timecode
	 */
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	/**
	 * Get the name of the TimeMapRecord
	 * 
	 * @return Name of the time map entry
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the size of the time mapping record
	 * 
	 * @return Size of time mapping record in bytes
	 */
	public int getSerializeSize()
	{
		// version + 4 values + name length value
		int size = 1 + 8 + 8 + 8 + 8 + 4;
		
		// name length 
		if ( name != null )
			size += name.getBytes().length;
		
		return size;
	}
	
	/**
	 * Serialize the time map record
	 * 
	 * @return Index into the buffer after the serialized record
	 */
	public int serialize(byte[] buffer, int startIndex)
	{
		// version  - 1
		buffer[startIndex] = (byte)0x01;
		startIndex++;
		// time map entry - size = 8 * 4
		BufferUtils.longToByteArray(dvrTime, buffer, startIndex, 8);
		startIndex+=8;
		BufferUtils.longToByteArray(packetTimecode, buffer, startIndex, 8);
		startIndex+=8;
		BufferUtils.longToByteArray(reserved, buffer, startIndex, 8);
		startIndex+=8;
		BufferUtils.longToByteArray(utcTimecode, buffer, startIndex, 8);
		startIndex+=8;
		
		int nameLength = (name != null) ? name.getBytes().length : 0;
		
		BufferUtils.intToByteArray(nameLength, buffer, startIndex, 4);
		startIndex+=4;
		
		// name
		if(name != null) {
			byte[] tmpBytes = name.getBytes();
			System.arraycopy(tmpBytes, 0, buffer, startIndex, nameLength);
			
			startIndex += nameLength;
		}
		
		return startIndex;

	}
	
	/**
	 * Deserialize the time map record 
	 * 
	 * @param buffer Buffer to pull data from
	 * @param startindex Starting index into the buffer
	 * @return Index into the buffer after the time map entry
	 */
	public int deserialize( byte[] buffer, int startindex, int bytesToRead)
	{
		int endIndex = startindex;
		
		int version = buffer[endIndex];
		endIndex++;
		
		dvrTime = BufferUtils.byteArrayToLong(buffer, endIndex, 8);
		endIndex += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buffer, endIndex, 8);
		endIndex += 8;
		
		reserved = BufferUtils.byteArrayToLong(buffer, endIndex, 8);
		endIndex += 8;
		
		utcTimecode = BufferUtils.byteArrayToLong(buffer, endIndex, 8);
		endIndex += 8;
		
		int nameLength = BufferUtils.byteArrayToInt(buffer, endIndex, 4);
		endIndex+=4;
		
		if ( nameLength > 0 )
		{
			byte[] nb= new byte[nameLength];
			System.arraycopy(buffer, endIndex, nb, 0, nameLength);
			name = new String(nb);
			endIndex += nameLength;
		}
	
		return endIndex;
	}

	@Override
	public String toString()
	{
		return String.format( FileChunk.replace(50,""), dvrTime, utcTimecode, packetTimecode );
	}
	
}
