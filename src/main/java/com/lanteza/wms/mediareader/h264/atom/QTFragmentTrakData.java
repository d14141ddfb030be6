package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// the samples of one track gathered from all movie fragments, turned into sample tables by flush
public class QTFragmentTrakData
{
	/**
	 * Running sample count that callers advance with incCurrentSample; nothing here reads it.
	 */
	private int currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> ctts = new ArrayList<Integer>();
	private List<Integer> syncSamples = new ArrayList<Integer>();
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkOffsets = new ArrayList<Long>();
	private boolean hasCTTS = false;

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	public void addSyncSample(int sampleNum)
	{
		syncSamples.add(sampleNum);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
		// Only a nonzero offset sets the flag, so a track whose offsets are all 0 gets no ctts
		// table from flush.
		hasCTTS |= offset != 0;
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// The description index is clamped to at least 1, so 0 or a negative value maps to the
		// first description.
		chunks.add(new int[]{sampleCount, Math.max(sampleDescriptionIndex, 1)});
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets.add(offset);
	}

	// gives the chunks still without a file offset consecutive offsets from pos; returns the end
	public long fillChunkFileOffsets(long pos)
	{
		// Offsets already present are taken to belong to the leading chunks, in order. For
		// example, with chunks of 2 and 3 samples, sizes 10, 20, 30, 40, 50, one offset already
		// set and pos 1000, the second chunk gets 1000 and 1120 is returned. Samples without a
		// recorded size add nothing.
		int sample = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			int count = chunks.get(i)[0];
			if (i >= chunkOffsets.size())
			{
				chunkOffsets.add(pos);
				for (int s = sample; s < sample + count && s < sizes.size(); s++)
					pos += sizes.get(s);
			}
			sample += count;
		}
		return pos;
	}

	public long getDuration()
	{
		long duration = 0;
		// Summed as a long, so many int durations cannot overflow.
		for (int d : durations)
			duration += d;
		return duration;
	}

	private static IFastIntBuffer intBuffer(List<int[]> entries, int fields)
	{
		// Entries are written big-endian, which is ByteBuffer's default, at fields * 4 bytes each;
		// every entry must hold at least that many ints.
		ByteBuffer bytes = ByteBuffer.allocate(entries.size() * fields * 4);
		for (int[] entry : entries)
			for (int f = 0; f < fields; f++)
				bytes.putInt(entry[f]);
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(fields * 4);
		buffer.setDataSize(4);
		buffer.setData(bytes.array());
		return buffer;
	}

	private static IFastLongBuffer longBuffer(List<Long> values, int size)
	{
		ByteBuffer bytes = ByteBuffer.allocate(values.size() * size);
		for (long value : values)
		{
			// Any size other than 8 stores only the low 32 bits of each value.
			if (size == 8)
				bytes.putLong(value);
			else
				bytes.putInt((int)value);
		}
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(size);
		buffer.setDataSize(size);
		buffer.setData(bytes.array());
		return buffer;
	}

	// run length entries {count, value}
	private static List<int[]> runs(List<Integer> values)
	{
		// Only neighbouring equal values merge; for example, [10, 10, 20, 10] gives {2,10},
		// {1,20}, {1,10}.
		List<int[]> entries = new ArrayList<int[]>();
		for (int value : values)
		{
			int[] last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
			if (last != null && last[1] == value)
				last[0]++;
			else
				entries.add(new int[]{1, value});
		}
		return entries;
	}

	public void flush(QTAtomstbl stbl)
	{
		// With no samples, nothing is written and the stbl keeps its earlier tables.
		if (sizes.isEmpty())
			return;
		stbl.setTimeToSample(intBuffer(runs(durations), 2));
		List<int[]> sizeEntries = new ArrayList<int[]>();
		for (int size : sizes)
			sizeEntries.add(new int[]{size});
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intBuffer(sizeEntries, 1));
		if (hasCTTS)
			stbl.setCttsValues(intBuffer(runs(ctts), 2));
		if (!syncSamples.isEmpty())
		{
			List<Long> sync = new ArrayList<Long>();
			// Stored sample numbers count from 0 here, but sync sample numbers count from 1.
			for (int sample : syncSamples)
				sync.add(sample + 1L);
			stbl.setSyncSamples(longBuffer(sync, 4));
		}
		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			int[] last = stsc.isEmpty() ? null : stsc.get(stsc.size() - 1);
			// A new entry starts only where samples per chunk or the description index change. For
			// example, chunks {5,1}, {5,1}, {3,1} give {1,5,1} and {3,3,1}.
			if (last == null || last[1] != chunk[0] || last[2] != chunk[1])
				stsc.add(new int[]{i + 1, chunk[0], chunk[1]});
		}
		stbl.setSampleToChunk(intBuffer(stsc, 3));
		stbl.setChunkOffsets(longBuffer(chunkOffsets, 8));
	}
}
