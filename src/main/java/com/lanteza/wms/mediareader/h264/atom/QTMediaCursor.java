package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// a position in the sample tables of one track: sample number, decode timecode, file location, chunk
public class QTMediaCursor
{
	private final IFastIntBuffer stts;
	private final IFastIntBuffer stsc;
	private final IFastIntBuffer stsz;
	private final IFastIntBuffer ctts;
	private final IFastLongBuffer stco;
	private final IFastLongBuffer stss;
	/**
	 * When non-zero, every sample has this size and the per-sample size table is ignored.
	 */
	private final long fixedSize;
	private final int sttsCount, stscCount, cttsCount, stssCount;
	private final long timescale;
	private long sampleCount = 0;

	private long sample = 0;
	private long timecode = 0;
	private long fileLoc = 0;
	private int sttsIndex = 0, sttsPos = 0;
	private int cttsIndex = 0, cttsPos = 0;
	private int stscIndex = 0, chunk = 1, chunkSample = 0;

	public QTMediaCursor(QTAtomtrak track)
	{
		QTAtomstbl stbl = track.getMdiaAtom().getMinfAtom().getStblAtom();
		// Clamped to at least 1 so the time conversions below never divide by zero.
		timescale = Math.max(track.getMdiaAtom().getTimescale(), 1);
		stts = stbl.getTimeToSample();
		stsc = stbl.getSampleToChunk();
		stsz = stbl.getSampleSizes();
		ctts = stbl.getCttsValues();
		stco = stbl.getChunkOffsets();
		stss = stbl.getSyncSamples();
		fixedSize = stbl.getSampleSize();
		sttsCount = stts == null ? 0 : stts.getEntryCount();
		stscCount = stsc == null ? 0 : stsc.getEntryCount();
		cttsCount = ctts == null ? 0 : ctts.getEntryCount();
		// -1 marks a track without a sync-sample table, in which every sample counts as a key
		// frame.
		stssCount = stss == null ? -1 : stss.getEntryCount();
		// With varying sizes the count comes from the size table; otherwise it is the sum of the
		// time-to-sample run counts. For example, runs of 100 and 3 samples give 103.
		if (stsz != null && fixedSize == 0)
			sampleCount = stsz.getEntryCount();
		else
			for (int i = 0; i < sttsCount; i++)
				sampleCount += stts.get(i, 0);
		// Without chunk offsets or sample-to-chunk data no sample can be located, so the track is
		// treated as empty.
		if (stco == null || stsc == null)
			sampleCount = 0;
		// On an empty track this returns false, and the cursor stays at sample 0 with the default
		// position fields.
		moveToSample(0);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSample()
	{
		return sample;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return getSampleSize(sample);
	}

	private long getSampleSize(long sampleNum)
	{
		if (fixedSize != 0 || stsz == null)
			return fixedSize;
		// Size entries are unsigned 32-bit values; the mask keeps sizes of 2^31 or more positive.
		return stsz.get((int)sampleNum, 0) & 0xffffffffL;
	}

	// sample description index of the current sample, 0 based
	public long getSampleDesc()
	{
		// Column 2 of sample-to-chunk holds a 1-based description index. A stored 0 is clamped to
		// 0 so the result is never negative.
		return stscCount > 0 ? Math.max(stsc.get(stscIndex, 2) - 1, 0) : 0;
	}

	/**
	 * Composition offset of the current sample. This is 0 when the track has no offset table or
	 * the cursor is past its last run.
	 */
	public long getCTTS()
	{
		return cttsIndex < cttsCount ? ctts.get(cttsIndex, 1) : 0;
	}

	public boolean isValid(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	public boolean isKeyFrame()
	{
		// With a sync table, a sample is a key frame only if it appears in that table exactly.
		return stssCount < 0 || (getKeyFrameIndex(sample) >= 0 && getKeyFrameSample(getKeyFrameIndex(sample)) == sample);
	}

	public int getKeyFrameCount()
	{
		return stssCount < 0 ? (int)sampleCount : stssCount;
	}

	public long getKeyFrameSample(int index)
	{
		// Sync-table entries are 1-based, so 1 is subtracted. Without a table the key frame index
		// equals the sample number.
		return stssCount < 0 ? index : stss.get(index, 0) - 1;
	}

	// index of the last key frame at or before the sample, -1 if there is none
	private int getKeyFrameIndex(long sampleNum)
	{
		// The binary search assumes sync-table entries are in ascending order.
		int low = 0, high = getKeyFrameCount() - 1, found = -1;
		while (low <= high)
		{
			// An unsigned shift keeps the midpoint positive even if low + high overflows int.
			int mid = (low + high) >>> 1;
			if (getKeyFrameSample(mid) <= sampleNum)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return found;
	}

	// mode 1: key frame at or before the sample, 2: at or after it, 3: the nearest one
	public long findKeySample(long sampleNum, int mode)
	{
		int count = getKeyFrameCount();
		if (count <= 0)
			return -1;
		int index = getKeyFrameIndex(sampleNum);
		long before = index >= 0 ? getKeyFrameSample(index) : -1;
		long after = index + 1 < count ? getKeyFrameSample(index + 1) : -1;
		// An exact hit is returned in every mode. Mode 1 falls back to the following key frame
		// when none comes before the sample.
		if (before == sampleNum || mode == 1)
			return before >= 0 ? before : after;
		// Mode 2 falls back to the preceding key frame when none follows.
		if (mode == 2)
			return after >= 0 ? after : before;
		// Any other mode picks the nearest key frame, and ties go to the earlier one. With key
		// frames at 0 and 10, sample 5 gives 0 and sample 6 gives 10.
		if (before < 0 || after < 0)
			return Math.max(before, after);
		return sampleNum - before <= after - sampleNum ? before : after;
	}

	/**
	 * Adds up whole runs until the sample's run is reached. With runs of 10 x 1000 and 5 x 500,
	 * sample 12 gives 10*1000 + 2*500 = 11000. Past the end, the total duration is returned.
	 */
	public long sampleToTimecode(long sampleNum)
	{
		long tc = 0;
		long first = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long count = stts.get(i, 0);
			long duration = stts.get(i, 1);
			if (sampleNum < first + count)
				return tc + (sampleNum - first) * duration;
			tc += count * duration;
			first += count;
		}
		return tc;
	}

	// the last sample that starts at or before the timecode
	public long timecodeToSample(long tc)
	{
		long time = 0;
		long first = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long count = stts.get(i, 0);
			long duration = stts.get(i, 1);
			// Runs with zero duration cover no time and are passed over. A timecode past the end
			// maps to the last sample, which is -1 on an empty track.
			if (duration > 0 && tc < time + count * duration)
				return Math.min(first + (tc - time) / duration, sampleCount - 1);
			time += count * duration;
			first += count;
		}
		return sampleCount - 1;
	}

	public long timecodeToTimeMillis(long tc)
	{
		// Multiplying before dividing keeps precision. For example, tc 90000 at timescale 90000
		// gives 1000 ms.
		return tc * 1000 / timescale;
	}

	public long timeMillisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	public long timecodeToTimeScaled(long tc, long scale)
	{
		return tc * scale / timescale;
	}

	public long getTotalTrackSize()
	{
		// With a fixed size the total is size times count, and no table is walked.
		if (fixedSize != 0 || stsz == null)
			return fixedSize * sampleCount;
		long size = 0;
		for (int i = 0; i < sampleCount; i++)
			size += getSampleSize(i);
		return size;
	}

	public boolean moveToSample(int sampleNum)
	{
		return moveToSample((long)sampleNum);
	}

	public boolean moveToSample(long sampleNum)
	{
		// Negative numbers are clamped to 0. Past the end this returns false with sample updated
		// but the rest of the position unchanged.
		sample = Math.max(sampleNum, 0);
		if (!isValid(sample))
			return false;
		// Every seek rebuilds the position from the start of each table, so its cost grows with
		// the sample number. moveNext advances one sample without rescanning.
		sttsIndex = sttsPos = cttsIndex = cttsPos = stscIndex = chunkSample = 0;
		chunk = 1;
		timecode = 0;
		// Adds step * duration for each run. sttsPos ends as the offset of the target sample
		// inside its run, or 0 at the start of the next run.
		for (long left = sample; left > 0 && sttsIndex < sttsCount; )
		{
			long step = Math.min(left, stts.get(sttsIndex, 0));
			timecode += step * stts.get(sttsIndex, 1);
			left -= step;
			sttsPos = (int)step;
			if (sttsPos >= stts.get(sttsIndex, 0))
			{
				sttsIndex++;
				sttsPos = 0;
			}
		}
		// The same walk over composition-offset runs, used only to find the current run and the
		// position inside it.
		for (long left = sample; left > 0 && cttsIndex < cttsCount; )
		{
			long step = Math.min(left, ctts.get(cttsIndex, 0));
			left -= step;
			cttsPos = (int)step;
			if (cttsPos >= ctts.get(cttsIndex, 0))
			{
				cttsIndex++;
				cttsPos = 0;
			}
		}
		// first counts the samples in earlier runs. Each entry covers chunks from its first chunk
		// up to the next entry's first chunk, and the last entry is open-ended. With entries
		// (chunk 1, 4 per chunk) and (chunk 3, 2 per chunk), the first run holds 8 samples, so
		// sample 9 lands in chunk 3 + (9-8)/2 = 3 at position 1.
		long first = 0;
		for (; stscIndex < stscCount; stscIndex++)
		{
			// Clamped to 1 so a zero samples-per-chunk value cannot divide by zero.
			long perChunk = Math.max(stsc.get(stscIndex, 1), 1);
			// For the last entry, dividing Long.MAX_VALUE by perChunk keeps runSamples from
			// overflowing when multiplied back.
			long nextChunk = stscIndex + 1 < stscCount ? stsc.get(stscIndex + 1, 0) : Long.MAX_VALUE / perChunk;
			long runSamples = (nextChunk - stsc.get(stscIndex, 0)) * perChunk;
			if (sample < first + runSamples || stscIndex + 1 >= stscCount)
			{
				chunk = (int)(stsc.get(stscIndex, 0) + (sample - first) / perChunk);
				chunkSample = (int)((sample - first) % perChunk);
				break;
			}
			first += runSamples;
		}
		// Chunk numbers are 1-based and the offset table is 0-based. The sizes of the earlier
		// samples in the same chunk are then added to reach the sample.
		fileLoc = stco == null ? 0 : stco.get(chunk - 1, 0);
		for (long s = sample - chunkSample; s < sample; s++)
			fileLoc += getSampleSize(s);
		return true;
	}

	public boolean moveNext()
	{
		// At the end the cursor parks at sampleCount, so isValid(getSample()) becomes false.
		if (!isValid(sample + 1))
		{
			sample = sampleCount;
			return false;
		}
		// The timecode gains the duration of the sample being left, then the run position
		// advances.
		if (sttsIndex < sttsCount)
		{
			timecode += stts.get(sttsIndex, 1);
			if (++sttsPos >= stts.get(sttsIndex, 0))
			{
				sttsIndex++;
				sttsPos = 0;
			}
		}
		if (cttsIndex < cttsCount && ++cttsPos >= ctts.get(cttsIndex, 0))
		{
			cttsIndex++;
			cttsPos = 0;
		}
		// This uses the size of the sample being left, so it must run before sample is
		// incremented.
		fileLoc += getSampleSize(sample);
		sample++;
		// At a chunk boundary the next sample-to-chunk entry takes over once the chunk reaches
		// that entry's first chunk. The location jumps to the new chunk's offset because chunks
		// need not be contiguous.
		if (++chunkSample >= stsc.get(stscIndex, 1))
		{
			chunk++;
			chunkSample = 0;
			if (stscIndex + 1 < stscCount && chunk >= stsc.get(stscIndex + 1, 0))
				stscIndex++;
			fileLoc = stco.get(chunk - 1, 0);
		}
		return true;
	}
}
