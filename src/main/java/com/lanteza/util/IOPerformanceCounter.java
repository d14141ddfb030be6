/*
 * Keeps thread-safe running totals of inbound, outbound and lost message counts and bytes, plus
 * inbound and outbound file bytes, and derives per-second rates from them when asked. Each
 * direction (in, out, loss) has its own lock, so an update in one direction never waits on
 * another, but no reader gets one consistent snapshot across all three. Increment methods add to a
 * total under its lock and return the new value. The aggregate methods clone, add, addDifference,
 * doSet and clear work one group at a time in the order in, out, loss. Rate getters pass the
 * current total to computeRate, which keeps a sliding window per total that moves only when a rate
 * is read.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When set, the byte-counting increment methods print a trace line to standard output before
	 * they update the total.
	 */
	private boolean debugLog = false;

	private long messagesInCount = 0;	
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;
	
	/**
	 * inLock guards messagesInCount, messagesInBytes, fileInBytes and the rate-window slots for
	 * those three totals; outLock and lossLock do the same for the outbound and loss fields.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	/**
	 * Minimum age in milliseconds before a window's end mark is placed, and before the window
	 * start slides forward to that mark.
	 */
	private long rateIntervalMillis = 2000;
	
	/**
	 * Each index names one slot in the four window arrays, one slot per total whose rate can be
	 * read; rateCountMax must equal the number of slots.
	 */
	private static final int rateCountMax = 8;
	private static final int rateCountInCountIndex = 0;
	private static final int rateCountOutCountIndex = 1;
	private static final int rateCountLossCountIndex = 2;
	private static final int rateCountInBytesIndex = 3;
	private static final int rateCountOutBytesIndex = 4;
	private static final int rateCountLossBytesIndex = 5;
	private static final int rateCountFileInBytesIndex = 6;
	private static final int rateCountFileOutBytesIndex = 7;

	/**
	 * Window state per slot: the start pair (time, total) is the baseline for rates, and the end
	 * pair is a later mark that becomes the new start once it is older than rateIntervalMillis; an
	 * end time of -1 means no mark is set.
	 */
	private long[] windowStartValues = new long[rateCountMax];
	private long[] windowEndValues = new long[rateCountMax];
	private long[] windowStartTimes = new long[rateCountMax];
	private long[] windowEndTimes = new long[rateCountMax];

	public IOPerformanceCounter()
	{
		// Every slot starts its window now with a zero baseline and no end mark, so the first rate
		// read measures from construction.
		long ts = System.currentTimeMillis();
		for(int i=0;i<rateCountMax;i++)
		{
			windowStartValues[i] = 0;
			windowEndValues[i] = 0;
			windowStartTimes[i] = ts;
			windowEndTimes[i] = -1;
		}
	}
	
	/**
	 * Copies one slot's window state into c; the caller must hold the lock that guards that slot.
	 */
	private final void copyRateState(int idx,IOPerformanceCounter c)
	{
		c.windowStartValues[idx] = windowStartValues[idx];
		c.windowEndValues[idx] = windowEndValues[idx];
		c.windowStartTimes[idx] = windowStartTimes[idx];
		c.windowEndTimes[idx] = windowEndTimes[idx];
	}

	/**
	 * Copies each group's totals and count/byte window state while holding that group's lock; the
	 * groups are copied at different moments, so under concurrent updates the copy can mix
	 * slightly different times.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter c = new IOPerformanceCounter();
		synchronized(inLock)
		{
			c.messagesInCount = messagesInCount;
			c.messagesInBytes = messagesInBytes;
			c.fileInBytes = fileInBytes;
			
			copyRateState(rateCountInCountIndex,c);
			copyRateState(rateCountInBytesIndex,c);
		}
		synchronized(outLock)
		{
			c.messagesOutCount = messagesOutCount;
			c.messagesOutBytes = messagesOutBytes;
			c.fileOutBytes = fileOutBytes;
			
			copyRateState(rateCountOutCountIndex,c);
			copyRateState(rateCountOutBytesIndex,c);

		}
		synchronized(lossLock)
		{
			c.messagesLossCount = messagesLossCount;
			c.messagesLossBytes = messagesLossBytes;

			copyRateState(rateCountLossCountIndex,c);
			copyRateState(rateCountLossBytesIndex,c);
		}

		return c;
	}

	/**
	 * Adds the change between two snapshots, newer minus older for each total, and treats a null
	 * older as all zeros; for example, an in-count of 150 in newer and 100 in older adds 50.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter newerPC,IOPerformanceCounter olderPC)
	{
		synchronized(inLock)
		{
			messagesInCount += newerPC.messagesInCount - (olderPC==null?0:olderPC.messagesInCount);
			messagesInBytes += newerPC.messagesInBytes - (olderPC==null?0:olderPC.messagesInBytes);
			fileInBytes += newerPC.fileInBytes - (olderPC==null?0:olderPC.fileInBytes);
		}
		synchronized(outLock)
		{
			messagesOutCount += newerPC.messagesOutCount - (olderPC==null?0:olderPC.messagesOutCount);
			messagesOutBytes += newerPC.messagesOutBytes - (olderPC==null?0:olderPC.messagesOutBytes);
			fileOutBytes += newerPC.fileOutBytes - (olderPC==null?0:olderPC.fileOutBytes);
		}
		synchronized(lossLock)
		{
			messagesLossCount += newerPC.messagesLossCount - (olderPC==null?0:olderPC.messagesLossCount);
			messagesLossBytes += newerPC.messagesLossBytes - (olderPC==null?0:olderPC.messagesLossBytes);
		}
	}
	
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		synchronized(outLock)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		synchronized(lossLock)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
	}

	/**
	 * Reads oc through its getters, so each read takes oc's matching lock while this counter's
	 * lock for the same group is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter oc)
	{
		synchronized(inLock)
		{
			messagesInCount += oc.getMessagesInCount();			
			messagesInBytes += oc.getMessagesInBytes();
			fileInBytes += oc.getFileInBytes();
		}
		synchronized(outLock)
		{
			messagesOutCount += oc.getMessagesOutCount();
			messagesOutBytes += oc.getMessagesOutBytes();
			fileOutBytes += oc.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			messagesLossCount += oc.getMessagesLossCount();
			messagesLossBytes += oc.getMessagesLossBytes();
		}
	}
	
	/**
	 * Replaces the totals with oc's current values, one group at a time, using the same nested
	 * locking as add.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter oc)
	{
		synchronized(inLock)
		{
			messagesInCount = oc.getMessagesInCount();			
			messagesInBytes = oc.getMessagesInBytes();
			fileInBytes = oc.getFileInBytes();
		}
		synchronized(outLock)
		{
			messagesOutCount = oc.getMessagesOutCount();
			messagesOutBytes = oc.getMessagesOutBytes();
			fileOutBytes = oc.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			messagesLossCount = oc.getMessagesLossCount();
			messagesLossBytes = oc.getMessagesLossBytes();
		}
	}

	/**
	 * Counts one inbound message of the given size and returns the new inbound byte total, not the
	 * message count.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
    	if (debugLog)
    	{
			System.out.println(FileChunk.replace(58-24,"")+bytes+""+(messagesInBytes+bytes)); //$NON-NLS-1$
    	}
		synchronized(inLock)
		{
			messagesInCount++;
			messagesInBytes+=bytes;
			return messagesInBytes;
		}
	}
	
	/**
	 * Adds to the file-byte total only; the message count and message bytes do not change.
	 */
	@NoMBean
	public long incrementFileIn(long bytes)
	{
		synchronized(inLock)
		{
			fileInBytes+=bytes;
			return fileInBytes;
		}
	}
	
	/**
	 * Adds msgcount messages and their combined size in one locked step and returns the new
	 * inbound byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes, long msgcount)
	{
    	if (debugLog)
    	{
    		System.out.println(Base64.getChars("",41*23)+bytes+""+(messagesInBytes+bytes)); //$NON-NLS-1$
    	}
		synchronized(inLock)
		{
			messagesInCount+=msgcount;
			messagesInBytes+=bytes;
			return messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesIn(long bytes)
	{
    	if (debugLog)
    	{
    		System.out.println(Base64.getChars("",91)+bytes+""+(messagesInBytes+bytes)); //$NON-NLS-1$
    	}
		synchronized(inLock)
		{
			messagesInBytes+=bytes;
			return messagesInBytes;
		}
	}
	
	/**
	 * Count-only increments return the updated message count instead of a byte total.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			messagesInCount++;
			return messagesInCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
    	if (debugLog)
    	{
    		System.out.println(FileChunk.replace(192-173,"")+bytes+""+(messagesOutBytes+bytes)); //$NON-NLS-1$
    	}
		synchronized(outLock)
		{
			messagesOutCount++;
			messagesOutBytes+=bytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized(outLock)
		{
			fileOutBytes+=bytes;
			return fileOutBytes;
		}
	}
	
	/**
	 * Loss updates take only lossLock and never print trace output.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		synchronized(lossLock)
		{
			messagesLossCount++;
			messagesLossBytes+=bytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes, long msgcount)
	{
    	if (debugLog)
    	{
    		System.out.println(FileChunk.replace(9+53,"")+bytes+""+(messagesOutBytes+bytes)); //$NON-NLS-1$
    	}
		synchronized(outLock)
		{
			messagesOutCount+=msgcount;
			messagesOutBytes+=bytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long bytes, long msgcount)
	{
		synchronized(lossLock)
		{
			messagesLossCount+=msgcount;
			messagesLossBytes+=bytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesOut(long bytes)
	{
    	if (debugLog)
    	{
    		System.out.println(Base64.getChars("",202)+bytes+""+(messagesOutBytes+bytes)); //$NON-NLS-1$
    	}
		synchronized(outLock)
		{
			messagesOutBytes+=bytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		synchronized(lossLock)
		{
			messagesLossBytes+=bytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			messagesOutCount++;
			return messagesOutCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lossLock)
		{
			messagesLossCount++;
			return messagesLossCount;
		}
	}
	
	/**
	 * Each getter reads one total under its group's lock, so a 64-bit value is never seen
	 * half-written.
	 */
	public long getMessagesInCount()
	{
		synchronized(inLock)
		{
			return messagesInCount;
		}
	}
	
	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return messagesOutCount;
		}
	}
	
	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return messagesLossCount;
		}
	}
	
	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return messagesLossBytes;
		}
	}
	
	// Per-second rate over a sliding window that advances every rateIntervalMillis
	private final long computeRate(int rateCountIdx,long value)
	{
		// Returns the per-second change of value since the window start, rounded to a whole
		// number, and then moves the window; callers must hold the slot's lock. Example with
		// rateIntervalMillis 2000 and a start of (0 ms, 0): a read at 1000 ms with value 500 gives
		// 500; a read at 2500 ms with value 1500 gives 600 and places the end mark at (2500,
		// 1500); a read at 4600 ms computes its rate from the old start and then slides the start
		// to (2500, 1500).
		long ret = 0;
		
		long ts = System.currentTimeMillis();
		// A start time of -1 means there is no baseline, so this read only records one and returns
		// 0.
		if (windowStartTimes[rateCountIdx] == -1)
		{
			windowStartTimes[rateCountIdx] = ts;
			windowStartValues[rateCountIdx] = value;
		}
		else
		{	
			long td = ts - windowStartTimes[rateCountIdx];
			// When no time has passed since the start, or the clock moved backwards, the method
			// returns 0 instead of dividing.
			if (td > 0)
			{
				ret = Math.round(((double)(value - windowStartValues[rateCountIdx]) * 1000) / (double)td);
			}
			// Places the end mark once the window is older than rateIntervalMillis; if a mark
			// already exists and is itself that old, the start slides to it and the mark is
			// cleared.
			if (windowEndTimes[rateCountIdx] == -1)
			{
				if (ts - windowStartTimes[rateCountIdx] > rateIntervalMillis)
				{
					windowEndTimes[rateCountIdx] = ts;
					windowEndValues[rateCountIdx] = value;
				}
			}
			else 
			{
				if (ts - windowEndTimes[rateCountIdx] > rateIntervalMillis)
				{
					windowStartTimes[rateCountIdx] = windowEndTimes[rateCountIdx];
					windowStartValues[rateCountIdx] = windowEndValues[rateCountIdx];
					windowEndTimes[rateCountIdx] = -1;
					windowEndValues[rateCountIdx] = 0;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reading a rate moves that slot's window, so every caller of a rate getter shares and
	 * advances the same window.
	 */
	public long getMessagesInCountRate()
	{
		long countRate = 0;
		synchronized(inLock)
		{
			countRate = computeRate(rateCountInCountIndex,messagesInCount);
		}
		return countRate;
	}
	
	public long getMessagesOutCountRate()
	{
		long countRate = 0;
		synchronized(outLock)
		{
			countRate = computeRate(rateCountOutCountIndex,messagesOutCount);
		}
		return countRate;
	}
	
	public long getMessagesLossCountRate()
	{
		long countRate = 0;
		synchronized(lossLock)
		{
			countRate = computeRate(rateCountLossCountIndex,messagesLossCount);
		}
		return countRate;
	}
	
	/**
	 * Byte-rate getters widen computeRate's whole-number result to double, so the value never has
	 * a fractional part.
	 */
	public double getMessagesInBytesRate()//bytes per second
	{
		double bytesRate = 0;
		synchronized(inLock)
		{
			bytesRate = computeRate(rateCountInBytesIndex,messagesInBytes);
		}
		return bytesRate;
	}
	
	public double getFileInBytesRate()//bytes per second
	{
		double bytesRate = 0;
		synchronized(inLock)
		{
			// File-byte slots are guarded by the same lock as the message totals for their
			// direction.
			bytesRate = computeRate(rateCountFileInBytesIndex,fileInBytes);
		}
		return bytesRate;
	}

	public double getMessagesOutBytesRate()//bytes per second
	{
		double bytesRate = 0;
		synchronized(outLock)
		{
			bytesRate = computeRate(rateCountOutBytesIndex,messagesOutBytes);
		}
		return bytesRate;
	}
	
	@NoMBean
	public double getFileOutBytesRate()//bytes per second
	{
		double bytesRate = 0;
		synchronized(outLock)
		{
			bytesRate = computeRate(rateCountFileOutBytesIndex,fileOutBytes);
		}
		return bytesRate;
	}

	public double getMessagesLossBytesRate()//bytes per second
	{
		double bytesRate = 0;
		synchronized(lossLock)
		{
			bytesRate = computeRate(rateCountLossBytesIndex,messagesLossBytes);
		}
		return bytesRate;
	}
	
	public void dummy()
	{
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

}
