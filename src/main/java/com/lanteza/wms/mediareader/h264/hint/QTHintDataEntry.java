/*
 * Holds one data entry of a hint packet and copies its bytes into an outgoing packet. The
 * dataSource mode decides which fields matter: immediate entries carry inline bytes, sample
 * entries point to a byte range inside a media sample, and sample-description entries can be sized
 * but not filled. QTHintEntry sums getPacketSize over its entries, then calls fillPacket on each
 * entry in order with the running write offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Fixed 14-byte inline payload area; only the first dataSize bytes are used.
	 */
	public byte[] data = new byte[14];
	
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
		
	}
	
	/**
	 * Immediate entries count dataSize, both reference modes count length, and no-op or unknown
	 * modes count 0.
	 */
	public int getPacketSize()
	{
		int packetDataSize = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			packetDataSize = dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			packetDataSize = length;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			packetDataSize = length;
			break;
		}
		return packetDataSize;
	}

	/**
	 * Unlike getPacketSize, immediate data counts as 0 here, so only bytes taken from a referenced
	 * sample are reported.
	 */
	public int getDataSize()
	{
		int packetDataSize = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_SAMPLE:
			packetDataSize = length;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			packetDataSize = length;
			break;
		}
		return packetDataSize;
	}

	public int getPacketOffset()
	{
		int packetDataOffset = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_SAMPLE:
			packetDataOffset = offset;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			packetDataOffset = offset;
			break;
		}
		return packetDataOffset;
	}

	/**
	 * Returns how far the write position advanced, which is 0 for no-op and unknown modes.
	 */
	public int fillPacket(byte[] packetData, byte[] samplePacketData, int dataOffset,RandomAccessFile videoFile,QTMediaCursor videoCursor) throws Exception
	{
		int packetOffset = dataOffset;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(data, 0, packetData, packetOffset, dataSize);
			packetOffset += dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			{
	    		try
	    		{
	    			// A negative track reference copies from the caller's in-memory
	    			// samplePacketData instead of reading the file.
	    			if (trackRefIndex < 0)
	    			{
	    				System.arraycopy(samplePacketData, offset, packetData, dataOffset, length);
	    			}
	    			else
	    			{
		    			// Moves the cursor to the zero-based sample and seeks to its file location
		    			// plus offset; a missing sample, or a length above the whole sample size,
		    			// throws before anything is read.
		    			boolean sampleFound = videoCursor.moveToSample(sampleNumber);
		    			videoFile.seek(videoCursor.getFileLoc()+offset);
		    			int sampleLength = (int)videoCursor.getSize();
		    			if (!sampleFound)
		    				throw new Exception(Base64.getChars("", -111));
		    			if (length > sampleLength)
		    				throw new Exception(Base64.getChars("", 5)+length+""+sampleLength);
		    			videoFile.read(packetData, packetOffset, length);
	    			}
	    		}
	    		catch(Exception exc)
	    		{
	    			System.out.println(Base64.getChars("", 5)+exc.toString());
	    		}
				// Failures above are only printed, so the position still advances by length and
				// stays in step with getPacketSize.
				packetOffset += length;
			}
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// QTHintEntry.fillPacket catches this, prints it and moves on without advancing for
			// this entry.
			throw new Exception(Base64.getChars("", 935));
		}
		
		return packetOffset-dataOffset;
	}
	
	/**
	 * Prints the mode, then only the fields that mode uses, one labelled value per line.
	 */
	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append(Base64.getChars("", 3)+dataSource+"\n");
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			output.append(FileChunk.replace(113, "")+dataSize+"\n");
			output.append(Base64.getChars("", -78)+DebugUtils.formatBytesShort(data)+"\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			output.append(Base64.getChars("", 115)+trackRefIndex+"\n");
			output.append(FileChunk.replace(32, "")+length+"\n");
			output.append(Base64.getChars("", 507)+sampleNumber+"\n");
			output.append(FileChunk.replace(5, "")+offset+"\n");
			output.append(FileChunk.replace(7, "")+bytesPerCompressionBlock+"\n");
			output.append(FileChunk.replace(83, "")+samplesPerCompressionBlock+"\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			output.append(FileChunk.replace(6, "")+trackRefIndex+"\n");
			output.append(Base64.getChars("", 3)+length+"\n");
			output.append(FileChunk.replace(21, "")+sampleDescriptionIndex+"\n");
			output.append(FileChunk.replace(357, "")+offset+"\n");
			output.append(FileChunk.replace(155, "")+reserved+"\n");
			break;
		}
		return output.toString();
	}
	
}
