/*
 * Represents one outgoing packet built from a hint sample and writes it into a byte buffer.
 * fillPacket emits a 12-byte header from headerInfo, seqNum and the caller's timestamp and ssrc,
 * laid out like the RTP fixed header, then has each of the first dataCount QTHintDataEntry objects
 * append its bytes at the running offset. getPacketSize gives the total length the caller must
 * make room for, and getPacketOffset reports the first positive sample offset among the entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Data entry modes stored in QTHintDataEntry.dataSource; mode 0 contributes no bytes.
	 */
	public static final byte DATAMODE_NOOP = (byte)0;
	public static final byte DATAMODE_IMMEDIATE = (byte)1;
	public static final byte DATAMODE_SAMPLE = (byte)2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = (byte)3;
	
	/**
	 * Always at least 8 slots; only the first dataCount are in use.
	 */
	public QTHintDataEntry dataEntries[] = null;
	public int dataCount = 0;

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];

    public boolean hasTLV = false;
    public boolean isBFrame = false;
    public boolean isRFrame = false;	
	
	public QTHintEntry()
	{
        dataEntries = new QTHintDataEntry[8];
        for(int i=0; i < dataEntries.length; i++)
        	dataEntries[i] = new QTHintDataEntry();
	}
	
    private final void resizeDataEntries()
    {
        if (dataCount > dataEntries.length)
        {
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for(int i=0; i < newDataEntries.length; i++)
			{
				if (i < dataEntries.length)
					newDataEntries[i] = dataEntries[i];
				else
					newDataEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newDataEntries;
        }
    }
    
    /**
     * A larger count grows dataEntries; a smaller one leaves the extra slots allocated but
     * ignored.
     */
    public void setDataCount(int v)
    {
    	dataCount = v;
        resizeDataEntries();
    }
	
    public int getPacketSize()
    {
    	// Starts with the 12 header bytes fillPacket writes; an immediate entry of 5 bytes plus a
    	// sample entry of length 1000 gives 12+5+1000=1017.
    	int packetDataSize = 12;
    	for(int i=0;i < dataCount; i++)
    	{
    		packetDataSize += dataEntries[i].getPacketSize();
    	}
    	return packetDataSize;
    }
    
    public int getPacketOffset()
    {
    	int offset = 0;
    	for(int i=0;i < dataCount; i++)
    	{
    		int packetOffset = dataEntries[i].getPacketOffset();
    		// An offset of 0 cannot be told apart from no offset, so such entries are passed over.
    		if (packetOffset > 0)
    		{
    			offset = packetOffset;
    			break;
    		}
    	}
    	return offset;
    }
    
    /**
     * packetData needs room for dataOffset plus getPacketSize bytes; frameData goes to entries
     * that copy from memory.
     */
    public void fillPacket(byte[] packetData, byte[] frameData, int dataOffset, long baseTimestamp, int ssrc, RandomAccessFile videoFile,QTMediaCursor videoCursor)
    {

    	int packetOffset = dataOffset;
    	
    	System.arraycopy(headerInfo, 0, packetData, packetOffset, headerInfo.length);
        packetOffset += headerInfo.length;

    	packetData[packetOffset + 0] = (byte) ( 0xFF & (seqNum >> 8) );
    	packetData[packetOffset + 1] = (byte) ( 0xFF & seqNum );
        packetOffset += 2;

    	// Only the low 32 bits of baseTimestamp are written, most significant byte first.
    	packetData[packetOffset + 0] = (byte) ( 0xFFL & (baseTimestamp >> 24) );
    	packetData[packetOffset + 1] = (byte) ( 0xFFL & (baseTimestamp >> 16) );
    	packetData[packetOffset + 2] = (byte) ( 0xFFL & (baseTimestamp >> 8 ) );
    	packetData[packetOffset + 3] = (byte) ( 0xFFL &  baseTimestamp  );
        packetOffset += 4;
        
    	packetData[packetOffset + 0] = (byte) ( 0xFF & (ssrc >> 24) );
    	packetData[packetOffset + 1] = (byte) ( 0xFF & (ssrc >> 16) );
    	packetData[packetOffset + 2] = (byte) ( 0xFF & (ssrc >> 8 ) ); 
    	packetData[packetOffset + 3] = (byte) ( 0xFF &  ssrc  );
        packetOffset += 4;               

        for(int i=0; i < dataCount; i++)
        {
            try
            {
            	// An entry that throws is printed and skipped without advancing, so later entries
            	// are written over the space it would have filled.
            	int packetDataSize = dataEntries[i].fillPacket(packetData, frameData, packetOffset, videoFile, videoCursor);
                packetOffset += packetDataSize;
            }
            catch(Exception e)
            {
                System.out.println(FileChunk.replace(1755, "")+e.toString());
            }
        }
        
    }
    

	/**
	 * Dumps the header fields, then each in-use data entry preceded by its index.
	 */
	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append(FileChunk.replace(22, "")+relativeTransmissionTime+"\n");
		output.append(Base64.getChars("", 159)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		output.append(FileChunk.replace(361, "")+seqNum+"\n");
		output.append(FileChunk.replace(77, "")+DebugUtils.formatBytesShort(flags)+"\n");
		output.append(FileChunk.replace(5, "")+hasTLV+"\n");
		output.append(FileChunk.replace(4, "")+isBFrame+"\n");
		output.append(Base64.getChars("", 6)+isRFrame+"\n");
		output.append(Base64.getChars("", -57)+timecodeOffset+"\n");
		output.append(FileChunk.replace(5, "")+dataCount+"\n");
		for(int i=0; i < dataCount; i++)
		{
			output.append(FileChunk.replace(-54, "")+i+"\n");
			output.append(dataEntries[i].toString());
		}
		return output.toString();
	}


}
