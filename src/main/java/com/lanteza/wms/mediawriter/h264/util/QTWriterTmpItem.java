/*
 * Describes one item by its type string, file offset and size, with a header size that defaults to
 * 8 and can be changed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem {

	public static final int HEADERSIZE = 8;
	
	private String typeStr = FileChunk.replace(24-1,"");
	private long offset = 0;
	private int size = 0;
	/**
	 * Starts at HEADERSIZE; only setHeaderSize changes it.
	 */
	private int headerSize = HEADERSIZE;
		
	public QTWriterTmpItem(String typeStr,long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr() {
		return typeStr;
	}

	public long getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}
	
	/**
	 * Joins the type, offset and size between fixed label strings.
	 */
	@Override
	public String toString()
	{
		 String out = Base64.getChars("",17*45)+this.typeStr+ FileChunk.replace(55*5,"") + this.offset +FileChunk.replace(-55+95,"")+this.size+ "";
		 
		 return out;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}	

}
