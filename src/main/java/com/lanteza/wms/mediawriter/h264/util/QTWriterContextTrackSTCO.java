/*
 * Gathers chunk offsets for a track as fixed 8-byte rows in the inherited block buffer. Each full
 * block of 4096 rows is handed to flushBlock and the row index restarts at zero, while count keeps
 * the running total.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase {

	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
	
	/**
	 * Only stored and returned here.
	 */
	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
	    // A full block is 4096 × 8 = 32768 bytes.
	    if (currRow>=rowsPerBlock)
	    {
	    	flushBlock(block,FileChunk.replace(60-28,"sual"),currRow*bytesPerRow);
	    	currRow = 0;
	    }				
	}

	public boolean isAppend64Bit() {
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit) {
		this.append64Bit = append64Bit;
	}	
}
