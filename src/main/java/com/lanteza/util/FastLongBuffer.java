package com.lanteza.util;

public class FastLongBuffer extends FastLongDirect
{
	protected long[] blockIndex = null;

	public void generateIndex()
	{
		// The block size comes from the window, so allocateBuffer or setData must run first.
		int entriesPerBlock = data.length / entrySize;
		// Rounds up so a partial last block still gets a slot. For example, 100 entries at 30 per
		// block need 4 slots.
		blockIndex = new long[(totalSize / entrySize + entriesPerBlock - 1) / entriesPerBlock];
		for (int i = 0; i < blockIndex.length; i++)
			blockIndex[i] = get(i * entriesPerBlock, 0);
	}
}
