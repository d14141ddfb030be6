package com.lanteza.wms.media.h263;

import static org.junit.Assert.*;

import com.lanteza.wms.media.h264.H264UtilsTest;

import org.junit.Test;

public class H263UtilsTest
{
	// picture start code, temporal reference, PTYPE bits 1-5
	static H264UtilsTest.Bits start()
	{
		// The 22 bit picture start code is 0x20.
		return new H264UtilsTest.Bits().u(22, 0x20).u(8, 7).u(5, 0x10);
	}

	@Test
	public void decodeH263Header()
	{
		// Source format 2, then the picture coding bit: 0 is intra (frame type 1), 1 is inter (2).
		byte[] intra = start().u(3, 2).u(1, 0).u(8, 0).trailing();
		assertEquals(1, H263Utils.decodeH263Header(intra, 0, intra.length).frameType);
		byte[] inter = start().u(3, 2).u(1, 1).u(8, 0).trailing();
		assertEquals(2, H263Utils.decodeH263Header(inter, 0, inter.length).frameType);
	}

	// source format 7: PLUSPTYPE, with and without the optional part (UFEP 1)
	@Test
	public void decodePlusPType()
	{
		// UFEP 1 brings the 18 bit optional part before picture type 0, intra. With UFEP 0 that
		// part is absent and type 1 is inter.
		byte[] withOpt = start().u(3, 7).u(3, 1).u(18, 0x3ffff).u(3, 0).u(8, 0).trailing();
		assertEquals(1, H263Utils.decodeH263Header(withOpt, 0, withOpt.length).frameType);
		byte[] withoutOpt = start().u(3, 7).u(3, 0).u(3, 1).u(8, 0).trailing();
		assertEquals(2, H263Utils.decodeH263Header(withoutOpt, 0, withoutOpt.length).frameType);
	}

	@Test
	public void noPictureStartCode()
	{
		byte[] data = start().u(3, 2).u(1, 0).trailing();
		// Changes the start code, so the header is rejected.
		data[2] = 0x40;
		assertNull(H263Utils.decodeH263Header(data, 0, data.length));
		// Four bytes are too few for a header.
		assertNull(H263Utils.decodeH263Header(data, 0, 4));
	}
}
