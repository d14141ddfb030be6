/*
 * Walks an HTTP-style chunked stream in a MINA buffer without copying the data out. Each pass
 * reads a hexadecimal size line ending in CRLF, then uses skipBytes to skip that many data bytes
 * plus the trailing CRLF, and the skip may carry into later calls. A zero size line followed by
 * another CRLF gives COMPLETE. A bad, negative or empty size line gives PROBLEM. An unfinished
 * size line gives NEEDDATA.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	/**
	 * Data bytes still to skip in the current chunk, carried between calls, so a chunk larger than
	 * one buffer is skipped across several calls.
	 */
	public int skipBytes = 0;
	
	public RtmpChunkedInfo()
	{
		
	}

	/**
	 * Returns one of the PROCESS_MSG codes; CONTINUE means the buffer ran out inside chunk data or
	 * right after a size line.
	 */
	public int processBytes(ByteBuffer in, int srcPos)
	{
		int retVal = PROCESS_MSG_CONTINUE;
        
        int limit = in.limit();
        int pos = srcPos;

        // Saved so a NEEDDATA result restores skipBytes to its value on entry, and the call can be
        // repeated from the same srcPos with the same state.
        int origSkipBytes = skipBytes;
        while(pos < limit)
        {
        	if (skipBytes > 0)
        	{
        		int tmpSkipBytes = skipBytes;
        		// Skips no further than the buffer end; e.g. skipBytes 100 with 40 bytes left
        		// skips 40 and leaves 60 for the next call.
        		if (tmpSkipBytes > (limit-pos))
        			tmpSkipBytes = (limit-pos);
        		skipBytes -= tmpSkipBytes;
        		pos += tmpSkipBytes;
        	}
        	
        	if (pos >= limit)
        		break;
        	if (skipBytes > 0)
        		continue;
        	
        	boolean found = false;
        	int i = pos;
        	// Stops one byte short of limit so the '\n' check at i+1 stays in range.
        	while(i < limit-1)
        	{
        		if (in.get(0+i) == '\r' && in.get(1+i) == '\n')
        		{
        			if (i > pos)
        			{
        				byte buffer[] = new byte[i-pos];
        				for(int j = 0; j < buffer.length; j++)
        					buffer[j] = in.get(pos+j);
        	
        				int messageSize = -1;
        				String val = "";
        				try
        				{
        					val= new String(buffer);
        					int pos2 = val.indexOf("");
        					if (pos2 > 0)
        						val = val.substring(0, pos2);
        				
        					// Parsed as hexadecimal, e.g. a size line "1A" gives 26 data bytes;
        					// anything unparsable gives PROBLEM.
        					messageSize = Integer.parseInt(val, 16);
        				}
        				catch(Exception ex)
        				{
        					retVal = PROCESS_MSG_PROBLEM;
        					pos = i+2;
                			WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.getChars("", 2*696/272)+val);
        					break;
        				}
        			
        				// A zero size ends the body, but COMPLETE needs one more CRLF after the
        				// size line; e.g. "0\r\n\r\n" finishes with pos just past the second CRLF,
        				// and without it the result is NEEDDATA.
        				if (messageSize == 0)
        				{
        		        	int j = i+1;
        		        	while(j < limit-1)
        		        	{
        		        		if (in.get(0+j) == '\r' && in.get(1+j) == '\n')
        		        		{ 
        		        			pos = j+2;
        		        			retVal = PROCESS_MSG_COMPLETE;
        		        			found = true;
        		        			break;
        		        		}
        		        		j++;
        		        	}
        		        	break;
        				}
        				else if (messageSize < 0)
        				{
        					retVal = PROCESS_MSG_PROBLEM;
        					pos = i+2;
                			WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.getChars("", 22)+val);
        					break;
        				}
        			
        				// The +2 covers the CRLF after the chunk data; e.g. size 26 skips 28 bytes
        				// before the next size line.
        				skipBytes = messageSize+2;
        			}
        			else
        			{
        				// A CRLF right at pos means an empty size line, which is rejected.
        				retVal = PROCESS_MSG_PROBLEM;
        				pos = i+2;
            			WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.replace(-12, ""));
        				break;
        			}
        				
        			found = true;
        			pos = i+2;
        			break;
        		}
        		else
        			i++;
        	}
        	
        	// No CRLF remains in the buffer, so the size line is incomplete and more data is
        	// needed.
        	if (found == false && retVal != PROCESS_MSG_PROBLEM)
        	{
        		retVal = PROCESS_MSG_NEEDDATA;
        		break;
        	}
        	
    		if (retVal == PROCESS_MSG_COMPLETE || retVal == PROCESS_MSG_PROBLEM)
    			break;
        	if (pos >= limit)
        		break;
        }
        
        if (retVal == PROCESS_MSG_NEEDDATA)
        	skipBytes = origSkipBytes;

		return retVal;
	}
	
}
