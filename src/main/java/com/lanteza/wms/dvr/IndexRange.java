/*
 * Holds an inclusive range of integer indices, with a negative start meaning empty, and computes
 * the overlap of two ranges.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}

	public boolean isInRange( int index)
	{

		if ( isEmpty() )
			return false;
		
		if ( index >= this.startIndex && index <= this.endIndex )
			return true;
		
		return false;
	}
	
	
	public IndexRange( int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		// An end below the start is raised to the start, so IndexRange(5, 2) holds just index 5.
		if ( endIndex < startIndex )
			endIndex = startIndex;
		this.endIndex = endIndex;
	}
	
	public static IndexRange intersection( IndexRange a, IndexRange b )
	{
		if ( a.isEmpty() || b.isEmpty() )
			return new IndexRange();
		
		
		// Overlap runs from the larger start to the smaller end: [2,8] and [5,12] give [5,8],
		// while [2,4] and [6,9] give 6 > 4, so empty.
		int startIndex = Math.max(a.getStartIndex(), b.getStartIndex() );
		int endIndex = Math.min(a.getEndIndex(), b.getEndIndex() );
		if ( endIndex < startIndex )
			return new IndexRange();
			
		return new IndexRange(startIndex, endIndex);
	}
	

	public boolean isEmpty()
	{
		// Any negative start counts as empty, so isInRange returns false for it.
		return startIndex < 0  || (startIndex > endIndex);
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	
	@Override
	public String toString()
	{
		return String.format( FileChunk.replace(110,""), Base64.getChars("",147), startIndex, endIndex );
	}
	
}
