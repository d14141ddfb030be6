package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Walks Tracks and TrackEntry elements and reports each track to the context's listener.
 */
public class WebMReaderParser
{
	/**
	 * The index order here sets the crop[] order passed to onTrackVideo: bottom, top, left, right.
	 */
	private static final long[] ID_PIXELCROP = {WebMConstants.MATROSKA_ID_VIDEOPIXELCROPB, WebMConstants.MATROSKA_ID_VIDEOPIXELCROPT, WebMConstants.MATROSKA_ID_VIDEOPIXELCROPL, WebMConstants.MATROSKA_ID_VIDEOPIXELCROPR};

	// EBML variable size integer; keepMarker for element ids; -1 for an unknown size
	private static long readVInt(WebMRandomAccessReaderBuffer br, boolean keepMarker)
	{
		int first = br.read();
		// A zero first byte (length over 8 bytes) or the end of the data returns -1.
		if (first <= 0)
			return -1;
		// Byte count from the marker position: 0x80-0xFF gives 1, 0x40-0x7F gives 2, down to 0x01
		// giving 8. For example, 0x40 0x02 has len 2 and value 2.
		int len = Integer.numberOfLeadingZeros(first) - 23;
		long value = keepMarker ? first : first & (0xff >> len);
		// All value bits set means unknown size. Ids keep their marker, so this applies to sizes
		// only.
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = br.read();
			// Past the end, read returns -1, and the OR turns value into -1. Callers then stop on
			// id < 0.
			value = (value << 8) | b;
			allOnes &= b == 0xff;
		}
		return !keepMarker && allOnes ? -1 : value;
	}

	private static byte[] readBytes(WebMRandomAccessReaderBuffer br, long size)
	{
		byte[] data = new byte[(int)size];
		br.read(data, 0, data.length);
		return data;
	}

	private static long readUnsigned(WebMRandomAccessReaderBuffer br, long size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | br.read();
		return value;
	}

	private static double readFloat(WebMRandomAccessReaderBuffer br, long size)
	{
		long bits = readUnsigned(br, size);
		// Four bytes are a float; any other size is taken as double bits.
		return size == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	// parses the Tracks or TrackEntry elements that start in the next len bytes
	public static void parseTracks(WebMRandomAccessReaderBuffer br, WebMReaderContext context, int len)
	{
		// limit is relative to the buffer start, as getFilePointer is.
		long limit = br.getFilePointer() + len;
		while (br.getFilePointer() < limit && br.getFilePointer() < br.length())
		{
			long id = readVInt(br, true);
			long size = readVInt(br, false);
			if (id < 0)
				break;
			// An unknown size runs to the buffer end, and every end is clamped to the buffer
			// length.
			long end = size < 0 ? br.length() : Math.min(br.getFilePointer() + size, br.length());
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(br, context, (int)(end - br.getFilePointer()));
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(br, context, end);
			// Seeks to the element end no matter how much the child parse consumed, so the next
			// header is read in the right place.
			br.seek(end);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer br, WebMReaderContext context, long end)
	{
		WebMReaderParserNotifyBase listener = context.getParserListener();
		long trackNumber = 0, uid = 0, defaultDuration = 0;
		// Defaults used when the entry omits them: enabled 1, default 1, forced 0, lacing 1.
		byte[] flags = {1, 1, 0, 1};
		String language = null, codec = null;
		byte[] codecPrivate = null;
		while (br.getFilePointer() < end)
		{
			long id = readVInt(br, true);
			long size = readVInt(br, false);
			if (id < 0 || size < 0)
				break;
			long elementEnd = Math.min(br.getFilePointer() + size, end);
			// Clamps the child to its parent, so reads never cross the entry end.
			size = elementEnd - br.getFilePointer();
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				uid = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGENABLED)
				flags[0] = (byte)readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGDEFAULT)
				flags[1] = (byte)readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGFORCED)
				flags[2] = (byte)readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGLACING)
				flags[3] = (byte)readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKLANGUAGE)
				language = new String(readBytes(br, size), StandardCharsets.UTF_8).trim();
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codec = new String(readBytes(br, size), StandardCharsets.UTF_8).trim();
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = readBytes(br, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				parseVideo(br, listener, trackNumber, elementEnd);
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				parseAudio(br, listener, elementEnd);
			br.seek(elementEnd);
		}
		// Fires after the children, so onTrackVideo or onTrackAudio for a track arrives before its
		// onTrack.
		if (listener != null)
			listener.onTrack(trackNumber, uid, flags, defaultDuration, language, codec, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer br, WebMReaderParserNotifyBase listener, long trackNumber, long end)
	{
		long interlaced = 0, width = 0, height = 0;
		long[] crop = new long[WebMConstants.PIXELCROP_TOTAL];
		double frameRate = 0;
		while (br.getFilePointer() < end)
		{
			long id = readVInt(br, true);
			long size = readVInt(br, false);
			if (id < 0 || size < 0)
				break;
			long elementEnd = Math.min(br.getFilePointer() + size, end);
			size = elementEnd - br.getFilePointer();
			if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				interlaced = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				width = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				height = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = readFloat(br, size);
			// Runs for every id and fills at most the one matching crop slot.
			for (int i = 0; i < ID_PIXELCROP.length; i++)
			{
				if (id == ID_PIXELCROP[i])
					crop[i] = readUnsigned(br, size);
			}
			br.seek(elementEnd);
		}
		if (listener != null)
			listener.onTrackVideo(trackNumber, interlaced, width, height, crop, frameRate, true);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer br, WebMReaderParserNotifyBase listener, long end)
	{
		double samplingFrequency = 0, outputSamplingFrequency = 0;
		long channels = 0, bitDepth = 0;
		while (br.getFilePointer() < end)
		{
			long id = readVInt(br, true);
			long size = readVInt(br, false);
			if (id < 0 || size < 0)
				break;
			long elementEnd = Math.min(br.getFilePointer() + size, end);
			size = elementEnd - br.getFilePointer();
			if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = readFloat(br, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = readFloat(br, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = readUnsigned(br, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = readUnsigned(br, size);
			br.seek(elementEnd);
		}
		if (listener != null)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
	}
}
