/*
 * Locates MPEG audio frames in raw bytes and derives format data from a frame header.
 * decodeFirstChunkMP3 tries every byte position as a header and groups the valid candidates by a
 * masked header signature. Within each group it counts the frames followed directly by another
 * frame of the same group, then returns a starting offset from the best-chained group.
 * mp3FrameToWaveFormatEX turns one header into an 18-byte WAVEFORMATEX-style record, getLayer
 * reads the layer bits from the second header byte, and layerToObjectType maps a layer to an
 * object type code; all methods are static and keep no state between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils 
{
	/**
	 * Upper bound on an accepted frame size; headers whose computed size is larger are dropped
	 * during the scan in decodeFirstChunkMP3.
	 */
	public  final static int LARGEST_FRAMESIZE						= 2889;

	public static final int		OBJECTTYPE_MPEG1_LAYER1				= 0x20;
	public static final int		OBJECTTYPE_MPEG1_LAYER2				= 0x21;
	public static final int		OBJECTTYPE_MPEG1_LAYER3				= 0x22;
	
	public static final String	CODECSTR_MPEG1_LAYER1				= ""; //$NON-NLS-1$
	public static final String	CODECSTR_MPEG1_LAYER2				= ""; //$NON-NLS-1$
	public static final String	CODECSTR_MPEG1_LAYER3				= ""; //$NON-NLS-1$
	   
	/**
	 * Layers 1 and 2 map to their own codes; 3 and every other value, including -1 from getLayer,
	 * fall through to the layer 3 code.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType;
		switch(layer)
		{
			case 1:
			{
				objectType = OBJECTTYPE_MPEG1_LAYER1;
			}
			break;
			case 2:
			{
				objectType = OBJECTTYPE_MPEG1_LAYER2;
			}
			break;
			case 3:
			default:
			{
				objectType = OBJECTTYPE_MPEG1_LAYER3;
			}
		}
		
		return objectType;
		
	}

	
	/**
	 * The returned position counts from offset, not from data[0], and is -1 when no candidate
	 * header is followed by another of the same signature. dataLen is the number of bytes
	 * available after offset; mode appears only in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] data,int offset,long dataLen,int mode)
	{
		int offsetOut = -1;
		
		byte bufHeader[] = new byte[4];
		
		MP3HeaderData infoOut = new MP3HeaderData();

		
		// One record per header signature. offsets and framesizes are parallel lists in scan order
		// and offsetMap allows lookup by offset. count is the number of frames whose successor was
		// found, offsetGood is the first such frame, and offset is where the signature was first
		// seen.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int offset,int framesize)
			{ 
				Integer offsetObj = new Integer(offset);
				offsets.add(offsetObj);
				offsetMap.put(offsetObj, offsetObj);
				framesizes.add(new Integer(framesize));
			}
		}
		
		Map frameMap = new HashMap();
			
		// Each position i where a four-byte window fits is tested as a header, with the window
		// copied from data[offset + i].
		for(int i=0;i<dataLen-4;i++)
		{
			System.arraycopy(data, i+offset, bufHeader, 0, 4);
			int header = MP3BufferedDecoder.syncHeader((byte)0, bufHeader, infoOut);
			if(header!=0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, infoOut);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(infoOut);		
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(infoOut);
				int bitsPerSecond = infoOut.bitrate_instant();

				// A header is kept as a candidate only if it yields a positive frame size no
				// larger than LARGEST_FRAMESIZE, a positive bitrate and positive samples per
				// frame.
				if (frameSize>0 && frameSize<=LARGEST_FRAMESIZE && bitsPerSecond>0 && samplesPerFrame>0)
				{				
					// Masking with the complement of 0x07F3FF clears those bits, so headers that
					// differ only there share one hex key and fall into the same group.
					String headerSignature = Integer.toHexString(header&~0x07F3FF);

					FrameInfo frameInfo = null;
					
					if (frameMap.containsKey(headerSignature))
					{
						frameInfo = (FrameInfo)frameMap.get(headerSignature);
					}
					else
					{
						frameInfo = new FrameInfo(i);
						// Text summary of the first header seen with this signature, used only in
						// the final debug log.
						frameInfo.info = Base64.getChars("",65 - 41)+frameSize+FileChunk.replace(15 * 57,"")+samplesPerFrame+Base64.getChars("",50 + 125)+bitsPerSecond; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						frameMap.put(headerSignature,frameInfo);
					}
							
					if (frameInfo!=null)
						frameInfo.addFrame(i, frameSize);
				
				}
					
			}
		}
			
		FrameInfo frameInfoOut = null;

		// count frames whose successor header sits right after them
		for(Iterator itr=frameMap.keySet().iterator();itr.hasNext();)
		{
			String headerSignature = (String)itr.next();
			FrameInfo frameInfo = (FrameInfo)frameMap.get(headerSignature);
				// A frame counts as chained when a same-signature header was recorded exactly
				// framesize + 4 bytes further on, with the computed size taken as excluding the
				// four header bytes. For example, a frame at 100 with size 413 expects its
				// successor at 517.
				for(int i=0;i<frameInfo.offsets.size()-1;i++)
				{
					Integer frameOffset = (Integer)frameInfo.offsets.get(i);
					Integer framesize = (Integer)frameInfo.framesizes.get(i);
					
					Integer nextoffset = new Integer(frameOffset.intValue() + framesize.intValue() + 4);
							
					if(frameInfo.offsetMap.containsValue(nextoffset))
					{
						frameInfo.count++;
						if (frameInfo.offsetGood == -1)
							frameInfo.offsetGood = frameOffset.intValue();
					}
					
				}
				
			}
			
		
		int count = 0;

		FrameInfo frameInfoSelected = frameInfoOut;
		if(frameInfoSelected==null)
		{
			// A group must beat the running best strictly, so a group with a count of zero is
			// never chosen, and a tie keeps whichever group the HashMap iteration met first.
			for(Iterator itr=frameMap.keySet().iterator();itr.hasNext();)
			{
				String headerSignature = (String)itr.next();
				FrameInfo frameInfo = (FrameInfo)frameMap.get(headerSignature);
				if (frameInfo.count>count)
				{
					frameInfoSelected = frameInfo;
					count = frameInfo.count;
				}
			}
		}

		// offsetGood is the first frame whose successor was found; the first sighting of the
		// signature is used only if offsetGood stayed -1.
		if (frameInfoSelected!=null)
		{
			
			
			// move back to the previous good offset
			if (frameInfoSelected.offsetGood==-1)
				offsetOut = frameInfoSelected.offset;
			else
				offsetOut = frameInfoSelected.offsetGood;
						
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.getChars("",93 + 91)+frameInfoSelected.info+Base64.getChars("",537 / 176)+mode+FileChunk.replace(45 * 49,"")+offsetOut+FileChunk.replace(3371/509,"")+frameInfoSelected.count+Base64.getChars("",974/197)+frameInfoOut); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		}

		return offsetOut;
	}
	
	/**
	 * Returns null when syncHeader finds no header in dataIn. Otherwise it returns 18 bytes:
	 * format tag, channels, sample rate, average bytes per second written as zero, block align of
	 * 1, zero bits per sample and a zero extra size.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] dataIn)
	{
		byte[] dataOut = null;
		MP3HeaderData infoOut = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, dataIn, infoOut);
		if (header != 0)
		{
			dataOut = new byte[18];

			MP3BufferedDecoder.decodeHeader(header, 0, infoOut);
			
			// wFormatTag
			int off = 0;
			dataOut[off++] = 0x50;
			// Layers 1 and 2 get tag 0x50 and layer 3 gets 0x55; the first assignment is
			// overwritten in either case.
			if (infoOut.h_layer < 3)
				dataOut[off-1] = (byte)0x50; // mpeg
			else
				dataOut[off-1] = (byte)0x55; // mp3
			dataOut[off++] = 0x00;

			// get freq and number of samples per frame
			int sampleRate = MP3BufferedDecoder.frequency(infoOut);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(infoOut);

			// pick number of channels
			int channelCount = 2;
			// Only mode 3 yields one channel; any other mode value keeps the default of two.
			switch(infoOut.h_mode)
			{
				case 0: // stereo
				{
					channelCount = 2;
				}
				break;
				case 1: // joint stereo
				{
					channelCount = 2;
				}
				break;
				case 2: // dual channel
				{
					channelCount = 2;
				}
				break;
				case 3: // single channel
				{
					channelCount = 1;
				}
				break;
			}

			// nChannels
			BufferUtils.intToByteArray(channelCount, dataOut, off, 2, true);
			off += 2;

			// nSamplesPerSec
			BufferUtils.intToByteArray(sampleRate, dataOut, off, 4, true);
			off += 4;

			// nAvgBytesPerSec
			BufferUtils.intToByteArray(0, dataOut, off, 4, true);
			off += 4;

			// nBlockAlign
			dataOut[off++] = 0x01;
			dataOut[off++] = 0x00;

			// wBitsPerSample
			dataOut[off++] = 0x00;
			dataOut[off++] = 0x00;

			// cbSize
			BufferUtils.intToByteArray(0, dataOut, off, 2, true);
			off += 2;
			
		}
		
		return dataOut;

	}

	
	/**
	 * Shifting the second header byte right by one and keeping two bits gives the layer field,
	 * which counts down from 4. Example: byte 0xFB gives (0xFB >> 1) & 3 = 1, so layer 3. With
	 * fewer than two bytes the method returns -1, and a field value of 0 yields 4.
	 */
	public static int getLayer(byte[] dataIn,int off,int len)
	{
		int layer = -1;
		if (len>=2)
			layer = 4-((dataIn[off+1]>>1)&3);
		return layer;
	}

	
}
