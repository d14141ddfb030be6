package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

public class MP4FragmentWriterContext
{
	/**
	 * LIFO: the most recently pushed start is popped first. Popping when empty throws
	 * NoSuchElementException.
	 */
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int loc)
	{
		startLocs.push(loc);
	}

	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
