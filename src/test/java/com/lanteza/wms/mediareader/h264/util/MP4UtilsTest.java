package com.lanteza.wms.mediareader.h264.util;

import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

import org.junit.Test;

public class MP4UtilsTest
{
	// esds box body of an AAC track (as QTUtils reads it from the sample description): ES, decoder config
	// (with a multi-byte descriptor length) and the decoder specific info
	@Test
	public void readESDSData()
	{
		byte[] esds = {9, 0, 0, 0, 0,
			0x03, (byte)0x80, (byte)0x80, 0x22, 0x00, 0x01, 0x00,
			0x04, (byte)0x80, 0x14, 0x40, 0x15, 0x00, 0x18, 0x00, 0x00, 0x01, (byte)0xf4, 0x00, 0x00, 0x01, (byte)0xe0, 0x00,
			0x05, 0x02, 0x12, 0x10,
			0x06, 0x01, 0x02};
		ByteArrayReader reader = new ByteArrayReader(esds);
		// The first byte is not part of the box body, so reading starts at offset 1.
		reader.seek(1);
		ESDSData data = MP4Utils.readESDSData(reader);
		assertEquals(0x40, data.objecType);
		assertEquals(0x15, data.streamType);
		// The 24-bit buffer size 0x001800 is 6144. The max rate 0x0001f400 is 128000 and the
		// average 0x0001e000 is 122880.
		assertEquals(0x1800, data.bufferSize);
		assertEquals(128000, data.maxBitRate);
		assertEquals(122880, data.avgBitRate);
		assertArrayEquals(new byte[]{0x12, 0x10}, data.getSpecData());
	}

	// without the ES descriptor tag the decoder config follows two bytes later
	@Test
	public void readESDSDataWithoutESTag()
	{
		byte[] esds = {0, 0, 0, 0, 0x07, 0x10, 0x00, 0x01,
			0x04, 0x0d, 0x6b, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x06, 0x00};
		ESDSData data = MP4Utils.readESDSData(new ByteArrayReader(esds));
		assertEquals(0x6b, data.objecType);
		// The decoder specific info has length 0, so no spec data is kept: null, not an empty
		// array.
		assertNull(data.getSpecData());
	}
}
