/*
 * Records every sample size as a 4-byte row and at the same time tracks whether all sizes so far
 * match the first one. Full blocks of 4096 rows are flushed as in the other row tables. The append
 * fields are only stored and returned here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase {

	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	private boolean allSameSize = true;
	/**
	 * -1 means no size has been added yet.
	 */
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	/**
	 * Reports false before any size is added, even though allSameSize starts as true.
	 */
	public boolean isAllSameSize()
	{
		return allSameSize && fixedSize != -1;
	}

	public long getFixedSize()
	{
		return this.fixedSize;
	}
	
	/**
	 * With sizes 100, 100 and 120, fixedSize becomes 100 and allSameSize turns false on the third
	 * call. Every size is still written to the block either way.
	 */
	public void addSize(long size)
	{
		if (this.fixedSize == -1)
			this.fixedSize = size;
		else if (this.fixedSize != size)
			this.allSameSize = false;
		BufferUtils.longToByteArray(size, block, (currRow*bytesPerRow), bytesPerRow);
	    currRow++;
	    count++;
	    
	    if (currRow>=rowsPerBlock)
	    {
	    	flushBlock(block,Base64.getChars("",-57-29),currRow*bytesPerRow);
	    	currRow = 0;
	    }
	
	}	

	/**
	 * Can set the flag back to true after a mismatch; fixedSize is not changed.
	 */
	public void setIsAllSameSize(boolean allSameSize) {
		this.allSameSize = allSameSize;
	}


	public long getAppendSampleSize() {
		return appendSampleSize;
	}


	public void setAppendSampleSize(long appendSampleSize) {
		this.appendSampleSize = appendSampleSize;
	}
	

	
	public boolean isAppendNeedToExpand() {
		return appendNeedToExpand;
	}
	
	public void setAppendNeedToExpand(boolean appendNeedToExpand) {
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
