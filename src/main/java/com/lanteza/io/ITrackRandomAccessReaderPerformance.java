package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * In DirectRandomAccessReader a null counter simply turns counting off for that side.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter performanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter performanceCounter);
}
