/*
 * Reads and writes AAC framing data: the 7-byte ADTS headers found in a raw stream, and the
 * two-byte codec configuration built from the same fields. decodeFrame turns a header into an
 * AACFrame. decodeFirstChunkAACP uses it to find sync, and frameToDTSBuffer writes a frame back
 * out as a header. encodeAACCodecConfig packs a frame into config bytes that decodeAACCodecConfig
 * reads back. Header fields hold indexes into the two shared tables, not rates or counts. All
 * methods are static and keep no state, and callers must supply enough bytes past each offset.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils {

	/**
	 * Position in this array is the 4-bit sampling frequency index used in headers, so index 4 is
	 * 44100; indexes 13 to 15 have no entry.
	 */
	public static final int[] AAC_SAMPLERATES = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	/**
	 * Position is the 3-bit channel configuration: index 7 means 8 channels and index 0 means 0.
	 */
	public static final int[] AAC_CHANNELS = new int[] { 0, 1, 2, 3, 4, 5, 6, 8 };

	/**
	 * Header length when no CRC follows; decodeFirstChunkAACP uses it to keep a full header inside
	 * the search range.
	 */
	public final static int AAC_HEADER_SIZE = 7;

	/**
	 * Linear search that returns the position of an exact match, so 44100 gives 4. An unmatched
	 * rate also returns 0, the same as 96000.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int rInt = 0;
		for (int rCur = 0; rCur < AAC_SAMPLERATES.length; rCur++)
		{
			if (sampleRate == AAC_SAMPLERATES[rCur])
			{
				rInt = rCur;
				break;
			}
		}
		return rInt;
	}

	/**
	 * Works the same way for channels: 2 gives 2, 8 gives 7, and an unmatched count such as 7
	 * gives 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int rcInt = 0;
		for (int rCur = 0; rCur < AAC_CHANNELS.length; rCur++)
		{
			if (channelCount == AAC_CHANNELS[rCur])
			{
				rcInt = rCur;
				break;
			}
		}
		return rcInt;
	}

	/**
	 * Scans byte by byte for a position where one frame decodes and another decodes right after
	 * it, and returns that absolute offset.
	 */
	public static int decodeFirstChunkAACP(byte[] aacBuf, int aacBufOffset, long lengthToSearch)
	{
		int foundOffset = aacBufOffset;

		for (int i = 0; i < (lengthToSearch - AAC_HEADER_SIZE); i++)
		{
			AACFrame aacFrame = decodeFrame(aacBuf, i + aacBufOffset);

			if (aacFrame != null)
			{
				int nextOffset = i + aacBufOffset + aacFrame.getSize();
                // Requiring a second header at the first frame's size offset keeps a stray 0xFFF
                // bit pattern inside payload from being taken as sync.
                if ((nextOffset + AAC_HEADER_SIZE) < lengthToSearch)
                {
                    AACFrame nextAACFrame = decodeFrame(aacBuf, nextOffset);
                    if (nextAACFrame != null)
                    {
                        foundOffset = i + aacBufOffset;
                        break;
                    }
                }
			}
		}

		// If no pair is found, including when lengthToSearch is 7 or less and the loop never runs,
		// the start offset is returned. A caller cannot tell this apart from a match at the start.
		return foundOffset;
	}

	/**
	 * Checks only the sync bits and the rate and channel fields against expected indexes. It reads
	 * 4 bytes at the offset.
	 */
	public static boolean compareFrameParams(byte[] aacBuf, long aacBufOffset, int sampleRateIndex, int channelIndex)
	{
		int aacBufIndex = (int)aacBufOffset;

		boolean isValidHeader = ((aacBuf[aacBufIndex+0] & 0xFF) == 0xFF) && ((aacBuf[aacBufIndex+1] & 0xF0) == 0xF0);

		boolean isMatchingParams = false;
		if (isValidHeader)
		{
			int readSampleRateIndex = ((aacBuf[aacBufIndex+2] & 0x3C) >> 2);
			// The channel config spans two bytes: the low bit of byte 2 is its top bit, and the
			// top two bits of byte 3 are the rest. The cast and mask drop sign-extended bits.
			int readChannelIndex = ((aacBuf[aacBufIndex+2] & 1) << 2) + ((byte)(aacBuf[aacBufIndex+3] >> 6) & 0x03);
			isMatchingParams = (sampleRateIndex == readSampleRateIndex && channelIndex == readChannelIndex);
		}

		return isMatchingParams;
	}

	/**
	 * Writes a 7-byte header in the layout decodeFrame reads. A round trip keeps every field
	 * except buffer fullness, which is always written as 0x7FF.
	 */
	public static void frameToDTSBuffer(AACFrame msg, byte[] dtsBuf, int dtsBufOffset)
	{
		int sampleRateIndex = msg.getRateIndex();
		int profileObjectType = msg.getProfileObjectType();
		int channelIndex = msg.getChannelIndex();
		int payloadSize = msg.getSize();
		boolean errorBitsAbsent = msg.isErrorBitsAbsent();

		dtsBuf[dtsBufOffset + 0] = (byte) 0xFF;

		byte headerByteOne = (byte)0xF0;
		// The low bit of byte 1 is the protection-absent flag, giving 0xF1 when there is no CRC
		// and 0xF0 otherwise.
		if (errorBitsAbsent)
			headerByteOne += 1;

		dtsBuf[dtsBufOffset + 1] = headerByteOne;

		// The profile is stored minus one because decodeFrame adds one when reading.
		dtsBuf[dtsBufOffset + 2] = (byte) (((profileObjectType - 1) & 0x3) << 6);
		dtsBuf[dtsBufOffset + 2] += (byte) ((sampleRateIndex << 2) & 0x3C);
		dtsBuf[dtsBufOffset + 2] += (byte) ((channelIndex >> 2) & 0x1);

		dtsBuf[dtsBufOffset + 3] = (byte) ((channelIndex & 0x3) << 6);

		// Splits the 13-bit length. For size 371 (0x173), byte 5 gets 3<<5 = 0x60, then 371>>3 =
		// 46 makes byte 4 0x2E, and byte 3 gains 0. Bytes 3 and 5 are assigned before their later
		// += steps, so their bits do not overlap.
		dtsBuf[dtsBufOffset + 5] = (byte) ((payloadSize & 0x7) << 5);
		payloadSize = payloadSize >> 3;
		dtsBuf[dtsBufOffset + 4] = (byte) (payloadSize & 0xFF);
		dtsBuf[dtsBufOffset + 3] += (byte) ((payloadSize >> 8) & 0x3);

		// Fullness 0x7FF adds 0x1F to byte 5 and makes byte 6 equal 0xFC.
		int fullnessVal = 0x7FF;
		dtsBuf[dtsBufOffset + 5] += (fullnessVal >> 6);
		dtsBuf[dtsBufOffset + 6] = (byte) ((fullnessVal << 2) & 0xFF);

		int rdb = msg.getRdb();
		// The low two bits hold the raw data block count.
		dtsBuf[dtsBufOffset + 6] += (byte) (rdb & 0x3);

	}


	/**
	 * Returns null when the sync bits are wrong, the rate index is 13 to 15, or the length is
	 * zero.
	 */
	public static AACFrame decodeFrame(byte[] aacBuf, long aacBufOffset)
	{
		AACFrame aacFrame = null;

		int aacBufIndex = (int)aacBufOffset;

		// Check we've got a valid ADTS header
		boolean isValidHeader = ((aacBuf[aacBufIndex+0] & 0xFF) == 0xFF) && ((aacBuf[aacBufIndex+1] & 0xF0) == 0xF0);

		if (isValidHeader)
		{

			int profileObjectType = 0;
			int channelCount = 0;

			// Extract variable parts of the header for AAC (sample rate, channel config, frame size)
			boolean errorBitsAbsent = ((aacBuf[aacBufIndex+1] & 0x01) == 0x01);

			// Profile
			profileObjectType = ((aacBuf[aacBufIndex+2] >> 6) & 0x03) + 1;

	    	// Sampling Rate
			int sampleRateIndex = ((aacBuf[aacBufIndex+2] & 0x3C) >> 2);
			if (sampleRateIndex >= 0 && sampleRateIndex < AAC_SAMPLERATES.length) {
				int sampleRate = AAC_SAMPLERATES[sampleRateIndex];

		    	// Channel Config
				int channelIndex = ((aacBuf[aacBufIndex+2] & 0x1) << 2) + ((byte)(aacBuf[aacBufIndex+3] >> 6) & 0x03);
				if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length) {
					channelCount = AAC_CHANNELS[channelIndex];

					// Addition binds tighter than shift, so the high parts are combined before the
					// shift by 3. Low bits 0, 0x2E and 0x60 in bytes 3 to 5 give (0+46)<<3 + 3 =
					// 371.
					int frameLength = (((aacBuf[aacBufIndex+3] & 0x03) << 8) + (aacBuf[aacBufIndex+4] & 0xFF) << 3) + ((aacBuf[aacBufIndex+5] >> 5) & 0x07);

					if (frameLength > 0)
					{
						int numberOfRawDataBlocks = aacBuf[aacBufIndex+6] & 0x03;

						aacFrame = new AACFrame();
						aacFrame.setChannelIndex(channelIndex);
						aacFrame.setChannels(channelCount);
						aacFrame.setRdb(numberOfRawDataBlocks);
						aacFrame.setRateIndex(sampleRateIndex);
						aacFrame.setSampleRate(sampleRate);
						aacFrame.setSize(frameLength);
						aacFrame.setErrorBitsAbsent(errorBitsAbsent);
						aacFrame.setProfileObjectType(profileObjectType);
					}
				}
			}

		}

        return aacFrame;
	}

	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index. Profile 2,
	 * rate 4 and channel 2 give 0x12 0x10, because the byte cast on buf[1] drops the rate's upper
	 * bits.
	 */
	public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] buf, int index)
	{
		int profileObjectType = aacFrame.getProfileObjectType();
		int sampleRateObjectType = aacFrame.getRateIndex();
		int channelConfigurationObjectType = aacFrame.getChannelIndex();
		buf[index+0] = (byte)(profileObjectType << 3);
		buf[index+0] += (byte)(sampleRateObjectType >> 1);
		buf[index+1] = (byte)(sampleRateObjectType << 7);
		buf[index+1] += (byte)(channelConfigurationObjectType << 3);
	}

	/**
	 * Any value outside 0 to 34 returns a fixed prefix followed by the number. Each case from 0 to
	 * 34 instead takes a string from a helper call with a computed argument.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String objectName = Base64.getChars("", 5 - 4) + profileObjectType + "";

		switch(profileObjectType)
		{
			case 0:  objectName = Base64.getChars("", 36 - 26);    break;
			case 1:  objectName = FileChunk.replace(69 + 60, "");      break;
			case 2:  objectName = FileChunk.replace(55 - 5, "");     break;
			case 3:  objectName = FileChunk.replace(100 - 80, "");     break;
			case 4:  objectName = Base64.getChars("", 2 + 81);     break;
			case 5:  objectName = FileChunk.replace(52 - 2, "");     break;
			case 6:  objectName = Base64.getChars("", 14 - 59);     break;
			case 7:  objectName = FileChunk.replace(25 - -23, "");     break;
			case 8:  objectName = Base64.getChars("", 3 - -2);     break;
			case 9:  objectName = FileChunk.replace(80 + 119, "");     break;
			case 10:  objectName = Base64.getChars("", 7 * 29);    break;
			case 11:  objectName = FileChunk.replace(107 - 83, "");    break;
			case 12:  objectName = Base64.getChars("", 7 * 29);    break;
			case 13:  objectName = Base64.getChars("", 47 - 20);    break;
			case 14:  objectName = FileChunk.replace(879 / 175, "");    break;
			case 15:  objectName = Base64.getChars("", -19 - 20);    break;
			case 16:  objectName = FileChunk.replace(265 / 40, "");    break;
			case 17:  objectName = FileChunk.replace(832 / 130, "");    break;
			case 18:  objectName = FileChunk.replace(472 / 70, "");    break;
			case 19:  objectName = FileChunk.replace(35 * 21, "");    break;
			case 20:  objectName = Base64.getChars("", 106 + 112);    break;
			case 21:  objectName = FileChunk.replace(-1 - 4, "");    break;
			case 22:  objectName = Base64.getChars("", 1316 / 249);    break;
			case 23:  objectName = Base64.getChars("", 23 + 14);    break;
			case 24:  objectName = Base64.getChars("", 25 * 33);    break;
			case 25:  objectName = FileChunk.replace(-65 - 61, "");    break;
			case 26:  objectName = FileChunk.replace(-59 + 125, "");   break;
			case 27:  objectName = Base64.getChars("", 618 / 141);    break;
			case 28:  objectName = Base64.getChars("", 304 / 59);    break;
			case 29:  objectName = Base64.getChars("", 9 * 3);    break;
			case 30:  objectName = Base64.getChars("", 52 - 32); break;
			case 31:  objectName = Base64.getChars("", 20 - -19);    break;
			case 32:  objectName = FileChunk.replace(42 + 60, "");    break;
			case 33:  objectName = Base64.getChars("", 290 / 43);    break;
			case 34:  objectName = Base64.getChars("", 7 * 47);    break;
		}

		return objectName;
	}

	/**
	 * Reverses encodeAACCodecConfig, so 0x12 0x10 gives profile 2, rate index 4 and channel index
	 * 2. It always returns a frame. An out-of-range index, such as a 4-bit channel value of 8 to
	 * 15, leaves the rate or channel count at 0 while the raw index is still stored.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		// Extract the object type
		int profileObjectType = (buf[offset] & 0xF8) >> 3;

		// Extract the sample rate
		int sampleRateObjectType = ((buf[offset] & 0x07) << 1) + (((buf[offset + 1] & 0x80) >> 7) & 0x01);

		// Extract the channel configuration
		int channelConfigurationObjectType = (buf[offset + 1] & 0x7F) >> 3;

		int sampleRate = 0;
		if (sampleRateObjectType >= 0 && sampleRateObjectType < AAC_SAMPLERATES.length) {
			sampleRate = AAC_SAMPLERATES[sampleRateObjectType];
		}

		int channelCount = 0;
		if (channelConfigurationObjectType >= 0 && channelConfigurationObjectType < AAC_CHANNELS.length) {
			channelCount = AAC_CHANNELS[channelConfigurationObjectType];
		}

		AACFrame aacFrame = null;

		aacFrame = new AACFrame();
		aacFrame.setProfileObjectType(profileObjectType);
		aacFrame.setChannelIndex(channelConfigurationObjectType);
		aacFrame.setChannels(channelCount);
		aacFrame.setRateIndex(sampleRateObjectType);
		aacFrame.setSampleRate(sampleRate);

        return aacFrame;
	}

	/**
	 * Returns a fresh copy of src from offset for length bytes. The decode before the copy reads
	 * two bytes at offset, so src must hold them.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] src, int offset, int length)
	{
		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(src, offset);

		byte[] waveBytes = new byte[length];
		System.arraycopy(src, offset, waveBytes, 0, length);

		return waveBytes;
	}
}
