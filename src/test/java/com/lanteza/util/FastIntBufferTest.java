package com.lanteza.util;

import org.junit.Assert;
import org.junit.Test;

import com.lanteza.io.MemoryReader;

public class FastIntBufferTest
{
	@Test
	public void onDemandWindowReadsTheSameEntriesAsTheWholeTable()
	{
		// a sample-to-chunk style table: 3 fields of 4 bytes per entry, after a 10-byte prefix in the file
		int entries = 100;
		byte[] table = new byte[entries * 12];
		for (int i = 0; i < entries * 3; i++)
			BufferUtils.intToByteArray(i * 1000 + 7, table, i * 4, 4);
		// 10 bytes before the table and 5 after it check the start offset, and that the total size
		// stops reading at the table's end.
		byte[] file = new byte[10 + table.length + 5];
		System.arraycopy(table, 0, file, 10, table.length);

		FastIntDirect direct = new FastIntDirect();
		direct.setEntrySize(12);
		direct.setDataSize(4);
		direct.setData(table);

		FastIntBuffer buffer = new FastIntBuffer();
		buffer.setEntrySize(12);
		buffer.setDataSize(4);
		buffer.setBufferSize(100);
		buffer.setRandomAccessReader(new MemoryReader(file));
		buffer.setRandomAccessReaderStartPos(10);
		buffer.setTotalSize(table.length);
		buffer.allocateBuffer();

		Assert.assertEquals(entries, buffer.getEntryCount());
		// Out of order, so entries are fetched both after and before ones already read.
		int[] order = {0, 99, 50, 8, 9, 98, 1};
		for (int index : order)
		{
			for (int field = 0; field < 3; field++)
			{
				int expected = (index * 3 + field) * 1000 + 7;
				Assert.assertEquals(expected, direct.get(index, field));
				Assert.assertEquals(expected, buffer.get(index, field));
			}
		}
	}
}
