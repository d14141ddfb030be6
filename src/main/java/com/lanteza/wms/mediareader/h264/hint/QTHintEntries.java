/*
 * Parses the packet table of one hint sample into reused QTHintEntry objects, one per packet, each
 * with its QTHintDataEntry records. parseEntry reads a packet count, grows the entry arrays if
 * needed, then walks a single index through the buffer: a 12-byte header per packet, its flag
 * bits, an optional TLV table and 16-byte data entries. The arrays only ever grow and their
 * objects are reused across calls, so fields a later parse does not write keep earlier values.
 * Callers then read entryCount and hintEntries to build packets.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
    /**
     * Bits tested in the second byte of each packet's 2-byte flags field.
     */
    public static final int FLAG_ISRFRAME = 0x01;
    public static final int FLAG_ISBFRAME = 0x02;
    public static final int FLAG_HASTLV = 0x04;
    
    
	/**
	 * Number of valid packets; hintEntries may be longer and holds leftovers past this count.
	 */
	public int entryCount = 0;
	public QTHintEntry hintEntries[] = null;

	public QTHintEntries()
	{
        hintEntries = new QTHintEntry[8];
        for(int i=0; i < hintEntries.length; i++)
        	hintEntries[i] = new QTHintEntry();
	}
	
    /**
     * Grows to exactly entryCount, keeping existing objects and creating new ones only for the
     * added slots; it never shrinks.
     */
    private final void resizeEntries()
    {
        if (entryCount > hintEntries.length)
        {
			QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
			for(int i=0; i < newHintEntries.length; i++)
			{
				if (i < hintEntries.length)
					newHintEntries[i] = hintEntries[i];
				else
					newHintEntries[i] = new QTHintEntry();
			}
			hintEntries = newHintEntries;
        }
    }
    
    public void setEntryCount(int v)
    {
    	entryCount = v;
    	resizeEntries();
    }
    
    public void parseEntry(byte[] data, int offset, int dataLength)
    {
    	int entryIndex = offset;
    	// The local count shadows the field, which setEntryCount below stores. The count is 2
    	// bytes but the index moves 4, stepping over the two bytes that follow it.
    	int entryCount = BufferUtils.byteArrayToInt(data, offset, 2);
    	entryIndex += 4;
    	setEntryCount(entryCount);
    	for(int i = 0; i < entryCount; i++)
    	{
            QTHintEntry hintEntry = hintEntries[i];
            
            hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, entryIndex, 4);
    		entryIndex += 4;
            System.arraycopy(data, entryIndex, hintEntry.headerInfo, 0, 2);
    		entryIndex += 2;
            // Forces the top bit of the first header byte on, whatever the file stored there.
            hintEntry.headerInfo[0]|=128;
            
            hintEntry.seqNum = BufferUtils.byteArrayToInt(data, entryIndex, 2);
    		entryIndex += 2;
            
            System.arraycopy(data, entryIndex, hintEntry.flags, 0, 2);
    		entryIndex += 2;

	    	int entryDataCount = BufferUtils.byteArrayToInt(data, entryIndex, 2);
	    	entryIndex += 2;
	    	
            hintEntry.setDataCount(entryDataCount);
    		
	    	// For example, a second flags byte of 0x06 gives hasTLV and isBFrame true and isRFrame
	    	// false.
	    	hintEntry.hasTLV = (hintEntry.flags[1]&QTHintEntries.FLAG_HASTLV)==QTHintEntries.FLAG_HASTLV;
	    	hintEntry.isBFrame = (hintEntry.flags[1]&QTHintEntries.FLAG_ISBFRAME)==QTHintEntries.FLAG_ISBFRAME;
	    	hintEntry.isRFrame = (hintEntry.flags[1]&QTHintEntries.FLAG_ISRFRAME)==QTHintEntries.FLAG_ISRFRAME;
	    	// Reset so a packet without a matching TLV does not inherit a value from a reused
	    	// entry.
	    	hintEntry.timecodeOffset = 0;
	    	
    		if (hintEntry.hasTLV)
    		{
    	    	// Total TLV table size, counting this 4-byte field itself, which is why lens
    	    	// starts at 4.
    	    	int length = BufferUtils.byteArrayToInt(data, entryIndex, 4);
    	    	entryIndex += 4;

                byte[] tmpData = new byte[4];
				int lens = 4;
    			boolean bDone = false;
    			do
    			{
    				bDone = true;
    				int tlvLength = BufferUtils.byteArrayToInt(data, entryIndex, 4);
    				entryIndex += 4;
    				lens+=4;
    				System.arraycopy(data, entryIndex, tmpData, 0, 4);
    				entryIndex += 4;
    				lens+=4;
    				// Each TLV length covers its own 8-byte header. For a table length of 20
    				// holding one TLV of 16, lens is 12 here, 12+16-8=20 passes, lens then reaches
    				// 20 and the loop ends.
    				if (tlvLength < 8 || (long)lens + tlvLength - 8 > length)
    					throw new IllegalArgumentException();
    				
    		        
    		        // The 4 type bytes are decoded with the platform default charset and compared
    		        // with a fixed type string; on a match the first 4 payload bytes become
    		        // timecodeOffset.
    		        String strData = new String(tmpData);
    		        if (strData.equals(Base64.getChars("", -58)))
    		        {
    	                int timeCodeOffset = BufferUtils.byteArrayToInt(data, entryIndex, 4);
    	                hintEntry.timecodeOffset = timeCodeOffset;
    		        }

    		        lens+=tlvLength-8;
    		        entryIndex += tlvLength-8;
    				if (lens < length)
    					bDone = false;
    			}
    			while(!bDone);
    		}
    			
    		for(int k=0; k < entryDataCount; k++)
    		{
                QTHintDataEntry hintDataEntry = hintEntry.dataEntries[k];
                
                // Each handled mode consumes 16 bytes including this mode byte; other modes
                // consume only the mode byte.
                hintDataEntry.dataSource = data[entryIndex++];
                switch(hintDataEntry.dataSource)
                {
                case QTHintEntry.DATAMODE_IMMEDIATE:
                	hintDataEntry.dataSize = BufferUtils.byteArrayToShort(data, entryIndex, 1);
                	entryIndex++;
                    System.arraycopy(data, entryIndex, hintDataEntry.data, 0, 14);
             		entryIndex += 14;
                	break;
                case QTHintEntry.DATAMODE_SAMPLE:
                	hintDataEntry.trackRefIndex = data[entryIndex]; 
                	entryIndex++;
                	hintDataEntry.length = BufferUtils.byteArrayToInt(data, entryIndex, 2); 
                	entryIndex += 2;
                	hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, entryIndex, 4); 
                	entryIndex += 4;
                	// A stored sample number of 0 is left as 0 rather than becoming -1.
                	if (hintDataEntry.sampleNumber > 0)
                		hintDataEntry.sampleNumber--;			// convert one based index to zero based index
                	hintDataEntry.offset = BufferUtils.byteArrayToInt(data, entryIndex, 4); 
                	entryIndex += 4;
                	hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, entryIndex, 2); 
                	entryIndex += 2;
                	hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, entryIndex, 2); 
                	entryIndex += 2;
                	break;
                case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                	hintDataEntry.trackRefIndex = data[entryIndex]; 
                	entryIndex++;
                	hintDataEntry.length = BufferUtils.byteArrayToInt(data, entryIndex, 2); 
                	entryIndex += 2;
                	hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, entryIndex, 4); 
                	entryIndex += 4;
                	hintDataEntry.offset = BufferUtils.byteArrayToInt(data, entryIndex, 4); 
                	entryIndex += 4;
                	hintDataEntry.reserved = BufferUtils.byteArrayToInt(data, entryIndex, 4); 
                	entryIndex += 4;
                	break;
                }
    		}
    	
    	}
    		
    }
    
	/**
	 * Dumps only the first entryCount entries, each preceded by its index.
	 */
	public String toString()
    {

        StringBuffer output = new StringBuffer();
        output.append(FileChunk.replace(4, "") + entryCount + "\n");
        for(int i = 0; i < entryCount; i++ )
        {
            output.append(FileChunk.replace(-5, "") + i + "\n");
            output.append(hintEntries[i].toString());
        }

        return output.toString();
    
    }

}
