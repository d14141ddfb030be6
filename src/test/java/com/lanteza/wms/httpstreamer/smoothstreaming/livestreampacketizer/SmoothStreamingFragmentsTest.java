package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

import org.junit.Assert;
import org.junit.Test;

import java.util.List;

/**
 * The finished fragments of a track: the windows the manifest and buffer keep, and the lookups requests make.
 */
public class SmoothStreamingFragmentsTest
{
	private static final long TWO_SECONDS = 20000000L;

	// count fragments of 2 s from 0 on, each holding one byte: its number
	private static SmoothStreamingFragments fragments(int count)
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		for (int i = 0; i < count; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * TWO_SECONDS);
			fragment.setStopTimecode((i + 1) * TWO_SECONDS);
			fragment.setDuration(TWO_SECONDS);
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{(byte)i}));
			fragments.addFragment(fragment.getStartTimecode(), fragment);
		}
		return fragments;
	}

	private static long[] starts(List<long[]> timeInfo)
	{
		long[] starts = new long[timeInfo.size()];
		for (int i = 0; i < starts.length; i++)
			starts[i] = timeInfo.get(i)[0] / TWO_SECONDS;
		return starts;
	}

	// the longer of the buffer and manifest windows is kept, counted back from the given (or newest) fragment start
	@Test
	public void trimKeepsTheLongerWindowAndTheLargerCount()
	{
		SmoothStreamingFragments fragments = fragments(15);
		// The buffer window is 10 s and the manifest window 5 s. The 10 s window, counted back
		// from the newest start at 28 s, keeps fragments 8 to 14: seven of them.
		fragments.setSmoothBufferTargetDuration(10000);
		fragments.setSmoothManifestTargetDuration(5000);
		fragments.setSmoothBufferMinFragmentCount(2);
		fragments.setSmoothManifestMinFragmentCount(3);
		fragments.trim(-1);
		Assert.assertEquals(7, fragments.size());
		// Gives the first kept start, the newest stop, and 3 * 2 s for an argument of 3.
		Assert.assertArrayEquals(new long[]{8 * TWO_SECONDS, 15 * TWO_SECONDS, 3 * TWO_SECONDS}, fragments.getStartStopTimecodes(3));
		Assert.assertEquals(14 * TWO_SECONDS, fragments.getLastStartTimecode());
		Assert.assertEquals(7 * TWO_SECONDS, fragments.getDuration());

		// Trimming against an older point drops nothing more.
		fragments.trim(10 * TWO_SECONDS);
		Assert.assertEquals(7, fragments.size());

		// With both windows 0 the larger minimum count, 3, decides, so fragments 12 to 14 remain.
		fragments.setSmoothBufferTargetDuration(0);
		fragments.setSmoothManifestTargetDuration(0);
		fragments.trim(-1);
		Assert.assertEquals(3, fragments.size());
		Assert.assertEquals(12 * TWO_SECONDS, fragments.getStartStopTimecodes(1)[0]);
	}

	@Test
	public void timeInfoCoversTheWindowAndReachesBackToTheMinimumCount()
	{
		SmoothStreamingFragments fragments = fragments(10);
		// 5 s to 9 s is touched by the fragments at 4, 6 and 8 s. A minimum count of 5 reaches
		// back to fragment 0.
		Assert.assertArrayEquals(new long[]{2, 3, 4}, starts(fragments.getTimeInfo(5 * 10000000L, 9 * 10000000L, 2)));
		Assert.assertArrayEquals(new long[]{0, 1, 2, 3, 4}, starts(fragments.getTimeInfo(5 * 10000000L, 9 * 10000000L, 5)));
		List<long[]> info = fragments.getTimeInfo(5 * 10000000L, 9 * 10000000L, 0);
		// Each entry holds a fragment's start and stop time.
		Assert.assertArrayEquals(new long[]{4 * TWO_SECONDS, 5 * TWO_SECONDS}, info.get(2));

		// a window past the newest fragment ends with it
		Assert.assertArrayEquals(new long[]{7, 8, 9}, starts(fragments.getTimeInfo(30 * TWO_SECONDS, 40 * TWO_SECONDS, 3)));
		// one before them all finds none
		Assert.assertEquals(0, fragments.getTimeInfo(-2 * TWO_SECONDS, 0, 3).size());
		// An empty store gives an empty list and a null window.
		Assert.assertEquals(0, new SmoothStreamingFragments(8).getTimeInfo(0, TWO_SECONDS, 3).size());
		Assert.assertNull(new SmoothStreamingFragments(8).getStartStopTimecodes(3));
	}

	@Test
	public void fragmentBytesByStartTime()
	{
		SmoothStreamingFragments fragments = fragments(4);
		Assert.assertEquals(2, fragments.getFragmentBytes(2 * TWO_SECONDS, false).toByteArray()[0]);
		Assert.assertNull(fragments.getFragmentBytes(2 * TWO_SECONDS + 1, false));
		Assert.assertEquals(3, fragments.getFragmentBytes(2 * TWO_SECONDS + 1, true).toByteArray()[0]);
		// Fragment 1 plus 2 steps is fragment 3. At 3 steps it passes the newest, giving null.
		Assert.assertEquals(3, fragments.getFragmentBytes(1 * TWO_SECONDS, false, 2).toByteArray()[0]);
		Assert.assertNull(fragments.getFragmentBytes(1 * TWO_SECONDS, false, 3));
		// The newest fragment has no successor, so the flag finds nothing.
		Assert.assertNull(fragments.getFragmentBytes(4 * TWO_SECONDS, true));
	}
}
