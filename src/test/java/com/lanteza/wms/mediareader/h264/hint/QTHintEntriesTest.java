package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.*;

import org.junit.Test;

public class QTHintEntriesTest
{
	// an RTP hint sample (one packet taking 100 bytes of media sample 3) read from a larger buffer, after 4 other bytes
	@Test
	public void hintSampleIsParsedAtItsOffset()
	{
		byte[] data = {0, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 0, 0, (byte)0x80, 0x60, 0, 5, 0, 0, 0, 1,
			2, 0, 0, 100, 0, 0, 0, 3, 0, 0, 0, 10, 0, 1, 0, 1};
		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(data, 4, data.length - 4);
		assertEquals(1, entries.entryCount);
		QTHintEntry entry = entries.hintEntries[0];
		assertEquals(5, entry.seqNum);
		assertEquals(1, entry.dataCount);
		assertEquals(100, entry.dataEntries[0].length);
		assertEquals(2, entry.dataEntries[0].sampleNumber);
	}
}
