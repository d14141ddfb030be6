/*
 * Writes the boxes of a text-track fragment that carries one sample with no payload.
 * getFragmentSize predicts the byte count from fixed box sizes plus 16 bytes per read-ahead entry.
 * Each writeAtom method places a version/flags header and a body between
 * MP4FragmentWriter.startAtom and stopAtom, then returns the next write position.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{

	public MP4TextTrackFragmentWriter()
	{
		super();
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		// With no read-ahead entries the sum is 158 (8+16+8+16+16+13+44+29+8); two entries add 32,
		// giving 190.
		int fragmentSize = 8;
		int mdatDataSize = 0;
		
        fragmentSize += 16;

        fragmentSize += 8;
        
        // fixed atom sizes
        fragmentSize += 16;
        fragmentSize += 16;
        fragmentSize += 13;
        fragmentSize += 44;
    	fragmentSize += 29 + (media.readAheadDurations.length << 4);
    	
        // mdatDataSize stays 0, so only the 8-byte mdat header is counted.
        fragmentSize += 8 + mdatDataSize;
        
        return fragmentSize;
	}
	
	public static int writeAtomTRUN(byte[] buffer, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = MP4FragmentWriter.startAtom(buffer, pos, context);
			int atomStart = pos;

        	// All trun flags are 0, so no per-sample fields follow and the body is only the
        	// version, the flags and a count of one.
        	int sampleFlags = 0;
        	int trunSampleCount = 1;
        	
    		buffer[pos++] = 0;	// version
    		BufferUtils.intToByteArray(sampleFlags, buffer, pos, 3);
    		pos += 3;
    		
    		BufferUtils.intToByteArray(trunSampleCount, buffer, pos, 4);
    		pos += 4;

    		stopAtom(buffer, pos, context, Base64.getChars("", 51 * 59), atomStart);
		}
		catch(Exception e)
		{
			// On failure the message is printed and the position reached so far is returned; bytes
			// already written are not rolled back.
			System.out.println(Base64.getChars("", 66 + 40) + e.toString());
		}
		return pos;		
	}

	public static int writeAtomSDTP(byte[] buffer, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = MP4FragmentWriter.startAtom(buffer, pos, context);
			int atomStart = pos;
			
    		buffer[pos++] = 0;	// version
    		BufferUtils.intToByteArray(0, buffer, pos, 3);
    		pos += 3;

    		// 42 is binary 00101010: four 2-bit fields with the values 0, 2, 2, 2 for the single
    		// sample.
    		BufferUtils.longToByteArray(42L, buffer, pos, 1);	// sample dependency flags, 1 byte
    		pos += 1;

    		stopAtom(buffer, pos, context, Base64.getChars("", 93 - 44), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars("", -52 - -26) + e.toString());
		}
		return pos;		
	}

	
}
