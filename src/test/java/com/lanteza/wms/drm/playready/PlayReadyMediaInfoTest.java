package com.lanteza.wms.drm.playready;

import org.junit.Assert;
import org.junit.Test;

public class PlayReadyMediaInfoTest
{
	@Test
	public void theSystemIdReadsAsUpperCaseHex()
	{
		PlayReadyMediaInfo info = new PlayReadyMediaInfo();
		// An unset system id reads as an empty string, not null. Each byte prints as two
		// upper-case hex digits.
		Assert.assertEquals("", info.getSystemIdAsString());
		info.setSystemId(new byte[] {(byte)0x9a, 0x04, (byte)0xf0, 0x79, (byte)0x98, 0x40, 0x42, (byte)0x86, (byte)0xab, (byte)0x92, (byte)0xe6, 0x5b, (byte)0xe0, (byte)0x88, 0x5f, (byte)0x95});
		Assert.assertEquals("9A04F07998404286AB92E65BE0885F95", info.getSystemIdAsString());
	}
}
