package com.lanteza.wms.stream.file;

import org.junit.Assert;
import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void videoFilterPassesFrameTypesByBit()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		// First byte of an FLV video tag: the high nibble is the frame type (1 key, 2 inter, 3
		// disposable) and the low nibble is the codec. The filter passes frame type n when bit n-1
		// is set: 3 passes key and inter, 1 only key.
		int key = 0x17, inter = 0x27, disposable = 0x32;

		Assert.assertTrue(control.testVideoFrame(key) && control.testVideoFrame(inter) && control.testVideoFrame(disposable));
		control.setVideoFilter(3);
		Assert.assertTrue(control.testVideoFrame(key) && control.testVideoFrame(inter));
		Assert.assertFalse(control.testVideoFrame(disposable));
		control.setVideoFilter(1);
		Assert.assertTrue(control.testVideoFrame(key));
		Assert.assertFalse(control.testVideoFrame(inter));
		control.setVideoFilter(0);
		Assert.assertFalse(control.testVideoFrame(key));
		// Frame type 0 has no bit to test, yet it still passes when the filter is 0.
		Assert.assertTrue(control.testVideoFrame(0x07));

		control.setMaxTC(500);
		control.setSkipAudio(true);
		// reset restores the default filter (disposable passes again), maxTC 0 and skipAudio
		// false.
		control.reset();
		Assert.assertTrue(control.testVideoFrame(disposable));
		Assert.assertEquals(0, control.getMaxTC());
		Assert.assertFalse(control.isSkipAudio());
	}

	@Test
	public void writeResultsKeepTheFirstAndLastTimecodeOfAPass()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		// The first setLastTC of a pass also fixes firstTC: 40 here, then 80 only updates lastTC.
		results.setLastTC(40);
		results.setLastTC(80);
		results.setHitEnd(true);
		Assert.assertEquals(40, results.getFirstTC());
		Assert.assertEquals(80, results.getLastTC());

		// enterReader starts a new pass: firstTC goes back to -1 and hitEnd to false.
		cursor.enterReader();
		Assert.assertEquals(-1, results.getFirstTC());
		Assert.assertFalse(results.isHitEnd());
		results.setLastTC(120);
		Assert.assertEquals(120, results.getFirstTC());
	}

	@Test
	public void interruptBreaksOnlyAReaderPass()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// An interrupt outside a reader pass does not break the loop. leaveReader clears an
		// interrupt set inside the pass.
		cursor.setInterruptPlay();
		Assert.assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		Assert.assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		Assert.assertFalse(cursor.isBreakLoop());

		// Seeking breaks the loop even outside a reader pass.
		cursor.setSeeking(true);
		Assert.assertTrue(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigIsResentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// Answers true only when the bytes equal the stored config; otherwise it stores them.
		// Audio keeps its own store, so the same bytes are new there.
		Assert.assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 2}));
		Assert.assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 2}));
		Assert.assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 3}));
		Assert.assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[]{1, 3}));

		cursor.getWriteControl().setVideoFilter(1);
		// Cursor reset forgets both stored configs and puts the video filter back to 7.
		cursor.reset();
		Assert.assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 3}));
		Assert.assertEquals(7, cursor.getWriteControl().getVideoFilter());
	}
}
