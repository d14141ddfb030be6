/*
 * Reads WAV audio through a RandomAccessFile. readWAVHeader parses the RIFF header and first
 * sub-chunk from the current position and leaves the pointer where the next data begins.
 * readSamples then reads whole blocks from that pointer, sized by the header's blockAlign. The two
 * share only the file position, so the header must be read first; both log errors instead of
 * throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
    public static WAVHeaderInfo readWAVHeader(RandomAccessFile fd)
    {
    	WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
        try
        {
        	long startPosition = 0;
        	long endPosition = 0;
        	byte[] intBytes = new byte[8];
        	
			// read chunk id
  			fd.readFully(intBytes, 0, 4);
			String chunkId = BufferUtils.byteArrayToString(intBytes, 0, 4);

			// read chunk size
			fd.readFully(intBytes, 0, 4);
			long chunkSize = BufferUtils.byteArrayToLong(intBytes, 0, 4, true);

			// read RIFF type
  			fd.readFully(intBytes, 0, 4);
			String wave = BufferUtils.byteArrayToString(intBytes, 0, 4);
			wavHeaderInfo.riffType = wave;

			// read sub chunk
			startPosition = fd.getFilePointer();
			fd.readFully(intBytes, 0, 4);
			String subId = BufferUtils.byteArrayToString(intBytes, 0, 4);
			
			// Only this id leads to the format fields being parsed. Afterwards the pointer moves
			// to endPosition, not just past the 16 bytes read, so extra bytes the sub-chunk
			// declares are skipped too.
			if(subId.equals(Base64.getChars("", 61 * 43)))
			{
				fd.readFully(intBytes, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(intBytes, 0, 4, true);
				// also skip the id and size of the chunk that follows
				endPosition = fd.getFilePointer()+subChunkSize+8;
				fd.readFully(intBytes, 0, 2);
				int compressionCode = BufferUtils.byteArrayToInt(intBytes, 0, 2, true);	// 1 = Linear Quantization
				wavHeaderInfo.compressionCode = compressionCode;
				fd.readFully(intBytes, 0, 2);
				int channelCount = BufferUtils.byteArrayToInt(intBytes, 0, 2, true);	// 1 = Mono, 2 = Stereo
				wavHeaderInfo.channelCount = channelCount;
				fd.readFully(intBytes, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(intBytes, 0, 4, true);
				wavHeaderInfo.sampleRate = sampleRate;
				fd.readFully(intBytes, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(intBytes, 0, 4, true);
				wavHeaderInfo.byteRate = byteRate;
				fd.readFully(intBytes, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(intBytes, 0, 2, true);		
				wavHeaderInfo.blockAlign = blockAlign;
				fd.readFully(intBytes, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(intBytes, 0, 2, true);		
				wavHeaderInfo.bitsPerSample = bitsPerSample;
				fd.seek(endPosition);
			}
			else if(subId.equals(Base64.getChars("", 119 + 111)))
			{
				// startPosition+8 lands just past this sub-chunk's 4-byte id and 4-byte size.
				fd.seek(startPosition+8);
			}
			else
			{
				// Any other id is only printed. The pointer stays right after the id and the
				// format fields keep their zero defaults.
				System.out.println(FileChunk.replace(447 / 127, "")+subId);
			}
        }
        catch (Exception ex)
        {
        	// A short file makes readFully throw; the error is logged at debug level and the
        	// partly filled header is still returned.
        	WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 859 / 125)+ex.toString());
        }
        
        return wavHeaderInfo;
    }

    public static byte[] readSamples(RandomAccessFile fd, WAVHeaderInfo wavHeaderInfo, int sampleCount)
    {
    	byte[] wavData = null;
		try
		{
	    	// For example, blockAlign 4 and 1024 samples give 4096 bytes; if only 1000 bytes
	    	// remain, the clamp below reads 1000.
	    	int chunkSize = wavHeaderInfo.blockAlign * sampleCount;
	    	if(fd.getFilePointer() + chunkSize > fd.length())
	    	{
	    		chunkSize = (int)(fd.length() - fd.getFilePointer());
	    	}
			// Zero (no bytes left, blockAlign 0 or sampleCount 0) or a negative size returns null
			// rather than an empty array.
			if(chunkSize > 0)
			{
				wavData = new byte[chunkSize];
		        fd.readFully(wavData);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 23 * 41)+ex.toString());
			wavData = null;
		}
    	
    	return wavData;
    }

}
