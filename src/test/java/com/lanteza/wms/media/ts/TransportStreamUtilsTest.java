package com.lanteza.wms.media.ts;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	static byte[] hex(String s)
	{
		String[] parts = s.trim().split(" +");
		byte[] out = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			out[i] = (byte)Integer.parseInt(parts[i], 16);
		return out;
	}

	// a PAT for program 1 with its PMT on PID 0x1000: the section and its CRC32/MPEG as other muxers write it
	@Test
	public void fillPAT()
	{
		byte[] block = new byte[200];
		TransportStreamUtils.fillPAT(block, 6, 0x13);
		// Sync, payload start, PID 0, pointer 0; table 0 of 13 bytes mapping program 1 to PID
		// 0x1000 (reserved bits make F0 00), then the CRC.
		assertArrayEquals(hex("47 40 00 13 00 00 B0 0D 00 01 C1 00 00 00 01 F0 00 2A B1 04 B2"), Arrays.copyOfRange(block, 6, 27));
		// The rest of the 188-byte packet is 0xFF stuffing, and nothing past it is written.
		for (int i = 27; i < 6 + 188; i++)
			assertEquals(-1, block[i]);
		assertEquals(0, block[6 + 188]);
	}

	@Test
	public void fillPMTVideoAndAudio()
	{
		byte[] block = new byte[188];
		int videoType = TransportStreamUtils.videoCodecToStreamType(7);
		int audioType = TransportStreamUtils.audioCodecToStreamType(10, 0);
		TransportStreamUtils.fillPMT(block, 0, 5, 0x100, 0x101, videoType, audioType);
		// PID 0x1000, continuity 5, PCR on video PID 0x100; video codec 7 becomes stream type
		// 0x1B, audio codec 10 becomes 0x0F on 0x101.
		assertArrayEquals(hex("47 50 00 15 00 02 B0 17 00 01 C1 00 00 E1 00 F0 00 1B E1 00 F0 00 0F E1 01 F0 00 2F 44 B9 9B"), Arrays.copyOf(block, 31));
	}

	// audio only: the PCR rides on the audio PID and the section holds one stream
	@Test
	public void fillPMTAudioOnly()
	{
		byte[] block = new byte[188];
		TransportStreamUtils.fillPMT(block, 0, 0, 0x100, 0x101, TransportStreamUtils.videoCodecToStreamType(2), TransportStreamUtils.audioCodecToStreamType(2, 0x69));
		// Section length 18 leaves room for one 5-byte stream entry.
		assertEquals(0x12, block[7]);
		assertArrayEquals(hex("E1 01 F0 00 04 E1 01 F0 00"), Arrays.copyOfRange(block, 13, 22));
		// From table id to the end of the CRC: 3 header bytes plus the section length.
		assertEquals(0, crcResidue(block, 5, 5 + 3 + 0x12));
	}

	// CRC32/MPEG over a section and its CRC leaves 0
	static int crcResidue(byte[] data, int from, int to)
	{
		// MSB first, polynomial 0x04C11DB7, start all ones, no final XOR.
		int crc = -1;
		for (int i = from; i < to; i++)
			for (int b = 7; b >= 0; b--)
			{
				boolean bit = ((crc >>> 31) ^ ((data[i] >> b) & 1)) != 0;
				crc <<= 1;
				if (bit)
					crc ^= 0x04c11db7;
			}
		return crc;
	}
}
