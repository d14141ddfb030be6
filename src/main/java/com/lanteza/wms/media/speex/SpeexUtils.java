/*
 * Checks the bit layout of packed speech frames without decoding them: validatePacket runs
 * validateFrame over a bit reader until too little remains. Each call consumes optional embedded
 * layers and one mode index, skipping the length a table or field gives.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	static public final int SPEEX_MODES_NARROWBAND = 0;
	static public final int SPEEX_MODES_WIDEBAND = 1;
	static public final int SPEEX_MODES_ULTRAWIDEBAND = 2;

	static public final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	static public final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	static public final int SPEEX_CHANNELS_MONO = 1;

	static public final int NB_SUBMODES = 16;
	static public final int NB_SUBMODE_BITS = 4;

	static public final int SB_SUBMODES = 8;
	static public final int SB_SUBMODE_BITS = 3;

	static public final int[] INBAND_SKIP_TABLE = {};
	static public final int[] WB_SKIP_TABLE = {};
	static public final int[] NB_SKIP_TABLE = {};
  
    /**
     * Results of validateFrame: error stops validation, GOODFRAME reports one complete frame,
     * ENDSEQUENCE a terminator index, and OK that fewer than 5 remained after skipped side data.
     */
    static public final int VALIDFRAMERESULT_ERROR = -1;
    static public final int VALIDFRAMERESULT_OK = 0;
    static public final int VALIDFRAMERESULT_GOODFRAME = 1;
    static public final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
    
	static public int validateFrame(IBitReader reader)
	{
		int frameCount = 0;
		
		if (reader.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
			
		while (reader.remaining() >= 5)
		{
			int embeddedCount = 0;

			// Each embedded layer is a 1 flag bit and a 3-bit table index; its table length covers
			// those 4 bits, hence the subtraction, and a third layer is rejected.
			while (reader.remaining() >= 4 && reader.getInt(1) != 0)
			{
				int embeddedIndex = reader.getInt(3);
				int embeddedLen = WB_SKIP_TABLE[embeddedIndex];
				if (embeddedLen < 0)
					return VALIDFRAMERESULT_ERROR;
				embeddedLen -= 4;
				if (reader.remaining() < embeddedLen)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(embeddedLen);
				embeddedCount++;
				if (embeddedCount > 2)
					return VALIDFRAMERESULT_ERROR;
				if (reader.remaining() >= 1)
				{
					if (reader.peekInt(1) == 0)
						break;
				}
				
			}
			
			if (frameCount > 0)
				return VALIDFRAMERESULT_GOODFRAME; // stop once a frame has been found
			
			if (reader.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;
			
			// Index 15 ends the sequence, 14 and 13 carry side data that is skipped, 9 to 12 are
			// rejected, and 0 to 8 are frames.
			int index = reader.getInt(4);
			if (index==15) // terminator
				return VALIDFRAMERESULT_ENDSEQUENCE;
			else if (index==14) // in-band signalling
			{
				if (reader.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;

				index = reader.getInt(4);
				int len = INBAND_SKIP_TABLE[index];
				if (reader.remaining() < len)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(len);
				
			}
			else if (index==13)
			{
				if (reader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;

				int len = reader.getInt(5);
				// The 5-bit field is scaled by 8, so a value of 3 skips 24.
				len <<= 3;
				if (reader.remaining() < len)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(len);
				
			}
			else if (index>8)
			{
				return VALIDFRAMERESULT_ERROR;
			}
			else
			{
				int len = NB_SKIP_TABLE[index];
				len -= 5;
				if (reader.remaining() < len)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(len);
				
				frameCount++;
				
				// The frame ends when nothing remains or the next bit is 0; a 1 bit continues the
				// outer loop while at least 5 remain, where embedded layers are consumed and the
				// frameCount check returns GOODFRAME.
				if (reader.remaining() < 1)
					return VALIDFRAMERESULT_GOODFRAME;
				if (reader.peekInt(1) == 0)
					return VALIDFRAMERESULT_GOODFRAME;
			}			
		}
		
		return VALIDFRAMERESULT_OK;
	}
	
	static public boolean validatePacket(byte[] data, int offset, int size) 
	{
		boolean result = true;
		try
		{
			IBitReader reader = new BitReaderFast(data, offset, size);
			boolean isEndSequence = false;
			
			int frameCount = 0;
			
			// Frames are checked while at least 43 remain; afterwards more than 8 left unread
			// makes the packet invalid.
			while (reader.remaining() >= 43)
			{
				int frameResult = validateFrame(reader);
				
				if (frameResult == VALIDFRAMERESULT_ERROR)
					return false;
				
				if (frameResult == VALIDFRAMERESULT_ENDSEQUENCE)
					isEndSequence = true;
				else if (frameResult == VALIDFRAMERESULT_GOODFRAME)
					frameCount++;
			}
				
			if (reader.remaining() > 8)
				result = false;
		}
		catch(Exception e)
		{
			// A thrown exception is logged here, and result, not yet changed from true, is
			// returned.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.getChars("", 27 - 34) + e.toString());
			e.printStackTrace();
		}
		return result;
	}
}
