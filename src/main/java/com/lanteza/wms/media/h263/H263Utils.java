package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

public class H263Utils
{
	// decodes an H.263 picture header (PSC, TR, PTYPE, PLUSPTYPE); null without a picture start code
	public static H263Frame decodeH263Header(byte[] buf, int offset, int len)
	{
		// The first 22 bits must be the picture start code: two zero bytes, then 100000 in the
		// third byte's top six bits.
		if (len < 5 || buf[offset] != 0 || buf[offset + 1] != 0 || (buf[offset + 2] & 0xfc) != 0x80)
			return null;
		BitReader br = new BitReader(buf, offset, len);
		// Skips the start code, the 8-bit temporal reference and the first five PTYPE bits,
		// landing on the source format.
		br.skip(22 + 8 + 5);
		H263Frame frame = new H263Frame();
		// Source format 7 means the picture type is in PLUSPTYPE; otherwise the bit after it is 0
		// for intra.
		if (br.getInt(3) != 7)
			frame.frameType = br.getInt(1) == 0 ? 1 : 2;
		else if (len >= 7)
		{
			// UFEP 1 means an 18-bit optional part comes before the picture type.
			if (br.getInt(3) == 1)
				br.skip(18);
			frame.frameType = br.getInt(3) == 0 ? 1 : 2;
		}
		return frame;
	}
}
