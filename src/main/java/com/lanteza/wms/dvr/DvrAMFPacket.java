/*
 * Wraps an existing AMF packet together with a UTC time value, so DVR code can carry that time
 * alongside a packet while other code treats it as an ordinary AMFPacket. All the packet accessors
 * overridden here except toString forward to the wrapped packet, so changes made through the
 * wrapper land on that packet, and the base-class state created by super() is not used by them.
 * Only the UTC time is held by the wrapper itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
    private AMFPacket packet = null;
    private long utcTime = 0;

    public DvrAMFPacket(AMFPacket packet, long utcTime)
    {
    	// The base packet built here is left empty; the wrapped packet carries the data.
    	super();
        this.packet = packet;
        this.utcTime = utcTime;
    }


    public AMFPacket clone()
    {
        // The copy wraps the wrapped packet's clone and keeps the same UTC time, so the result is
        // again a DvrAMFPacket.
        return new DvrAMFPacket(packet.clone(), utcTime);
    }

    public long getUtcTime()
    {
        return utcTime;
    }
    public void setUtcTime(long utcTime)
    {
        this.utcTime = utcTime;
    }

    public AMFPacket getPacket()
    {
        return packet;
    }

    //Sends through to child packet
    public int getSize()
    {
        // The wrapped packet must be non-null; the constructor accepts null, and then every
        // forwarding call throws NullPointerException.
        return packet.getSize();
    }
    public void setSize(int size)
    {
        packet.setSize(size);
    }
    public void truncatePacket(int size)
    {
    	packet.truncatePacket(size);
    }
    public int getMissing()
    {
    	return packet.getMissing();
    }
    public void setDataBuffer(ByteBuffer byteBuffer)
    {
    	packet.setDataBuffer(byteBuffer);
    }
    public void setDataBuffer(byte dataBuffer[])
    {
    	packet.setDataBuffer(dataBuffer);
    }
    public int addData(byte dataBuffer[], int offset, int len)
    {
        return packet.addData(dataBuffer, offset, len);
    }
    public int getType()
    {
        return packet.getType();
    }
    public void setType(int value)
    {
        packet.setType(value);
    }
    public int getSrc()
    {
    	return packet.getSrc();
    }
    public void setSrc(int value)
    {
    	packet.setSrc(value);
    }
    public long getTimecode()
    {
        return packet.getTimecode();
    }
    public void setTimecodes(long timecode, long absTimecode)
    {
        packet.setTimecodes(timecode, absTimecode);
    }
    public void setTimecode(long timecode)
    {
        packet.setTimecode(timecode);
    }
    public long getAbsTimecode()
    {
        return packet.getAbsTimecode();
    }
    public void setAbsTimecode(long absTimecode)
    {
        packet.setAbsTimecode(absTimecode);
    }
    public long getSeq()
    {
    	return packet.getSeq();
    }
    public void setSeq(long seq)
    {
    	packet.setSeq(seq);
    }
    public boolean isAudio()
    {
    	return packet.isAudio();
    }
    public boolean isVideo()
    {
    	return packet.isVideo();
    }
    public ByteBuffer getDataBuffer()
    {
    	return packet.getDataBuffer();
    }
    public byte[] getData()
    {
    	return packet.getData();
    }

    public int getFirstByte()
    {
        return packet.getFirstByte();
    }
    public int getSecondByte()
    {
        return packet.getSecondByte();
    }

    public int addDataEx(byte dataBuffer[], int offset, int len, int chunkSize)
    {
        return packet.addDataEx(dataBuffer, offset, len, chunkSize);
    }
    
    /// Not forwarded
    public String toString()
    {
        // Values come from the wrapped packet in the order size, type, source, sequence, absolute
        // timecode, timecode, followed by this wrapper's UTC time, filling a fixed format string.
        return String.format
                (FileChunk.replace(19*31,""),
                packet.getSize(),packet.getType(),
                packet.getSrc(), packet.getSeq(),packet.getAbsTimecode(),(packet.getTimecode()),
                utcTime);
    }


}
