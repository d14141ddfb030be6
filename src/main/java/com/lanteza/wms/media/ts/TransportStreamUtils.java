package com.lanteza.wms.media.ts;

/**
 * Builds single-packet PAT and PMT sections for a one-program transport stream whose PMT sits on
 * PID 0x1000.
 */
public class TransportStreamUtils
{
	private static final int TS_PACKETLEN = 188;
	private static final int PMT_PID = 0x1000;

	/**
	 * Returns -1 when there is no mapping, and fillPMT then leaves that stream out.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7: return 0x1b;
			case 10: return 0x10;
			case 11: return 0x02;
		}
		return -1;
	}

	// audioObjectType is the MPEG-4 object type indication for MP3 (0x69: MPEG-2 audio)
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case 10: return 0x0f;
			case 2:
			case 14: return audioObjectType == 0x69 ? 0x04 : 0x03;
		}
		return -1;
	}

	public static void fillPAT(byte[] block, int pptr, long ccounter)
	{
		// section_length 13 is 5 header bytes after the length field, 4 bytes for the one program
		// entry and 4 CRC bytes.
		int pos = fillSectionStart(block, pptr, 0, ccounter, 0x00, 13);
		block[pos++] = 0x00;
		block[pos++] = 0x01;
		block[pos++] = (byte)(0xe0 | (PMT_PID >> 8));
		block[pos++] = (byte)(PMT_PID & 0xff);
		fillSectionEnd(block, pptr, pos);
	}

	public static void fillPMT(byte[] block, int pptr, long ccounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		// Each present stream adds 5 bytes to the fixed 13, so both streams give 13 + 10 = 23.
		int count = (videoStreamType >= 0 ? 1 : 0) + (audioStreamType >= 0 ? 1 : 0);
		int pos = fillSectionStart(block, pptr, PMT_PID, ccounter, 0x02, 13 + 5 * count);
		// Without video the audio PID carries the PCR.
		int pcrPID = videoStreamType >= 0 ? videoPID : audioPID;
		block[pos++] = (byte)(0xe0 | (pcrPID >> 8));
		block[pos++] = (byte)(pcrPID & 0xff);
		block[pos++] = (byte)0xf0;
		block[pos++] = 0x00;
		int[][] streams = {{videoStreamType, videoPID}, {audioStreamType, audioPID}};
		for (int[] stream : streams)
		{
			if (stream[0] < 0)
				continue;
			block[pos++] = (byte)stream[0];
			block[pos++] = (byte)(0xe0 | (stream[1] >> 8));
			block[pos++] = (byte)(stream[1] & 0xff);
			block[pos++] = (byte)0xf0;
			block[pos++] = 0x00;
		}
		fillSectionEnd(block, pptr, pos);
	}

	// TS header, pointer field and the section header up to and including last_section_number (id 1)
	private static int fillSectionStart(byte[] block, int pptr, int pid, long ccounter, int tableId, int sectionLength)
	{
		// The block must hold at least pptr + 188 bytes, because fillSectionEnd pads to that
		// length.
		int pos = pptr;
		block[pos++] = 0x47;
		block[pos++] = (byte)(0x40 | (pid >> 8));
		block[pos++] = (byte)(pid & 0xff);
		// This sets payload only with no adaptation field; only the low 4 bits of ccounter are
		// kept, so it wraps every 16 packets.
		block[pos++] = (byte)(0x10 | (ccounter & 0x0f));
		block[pos++] = 0x00;
		block[pos++] = (byte)tableId;
		block[pos++] = (byte)(0xb0 | (sectionLength >> 8));
		block[pos++] = (byte)(sectionLength & 0xff);
		block[pos++] = 0x00;
		block[pos++] = 0x01;
		block[pos++] = (byte)0xc1;
		block[pos++] = 0x00;
		block[pos++] = 0x00;
		return pos;
	}

	// CRC of the section and stuffing up to the end of the packet
	private static void fillSectionEnd(byte[] block, int pptr, int pos)
	{
		// MPEG-2 CRC-32 starts from all ones, goes MSB first and has no final inversion. pptr + 5
		// skips the TS header and pointer field.
		int crc = 0xffffffff;
		for (int i = pptr + 5; i < pos; i++)
		{
			crc ^= (block[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc << 1) ^ (crc < 0 ? 0x04c11db7 : 0);
		}
		for (int s = 24; s >= 0; s -= 8)
			block[pos++] = (byte)(crc >> s);
		while (pos < pptr + TS_PACKETLEN)
			block[pos++] = (byte)0xff;
	}
}
