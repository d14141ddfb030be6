/*
 * Holds the header of one atom read from a QuickTime-style file: its type string, where it starts
 * in the file, its total size, and the size of its header. Subclasses add child atoms and parsed
 * fields on top of these four values.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom {

	public static final String ATOM_UNKNOWN = "";
	
	String type = ATOM_UNKNOWN;
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	/**
	 * The size includes the header, so getDataSize() subtracts headerSize from it.
	 */
	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	/**
	 * Used by the subclasses to turn a generic atom that has already been read into a typed one.
	 */
	public QTAtom(QTAtom from)
	{
		type = from.type;
		offset = from.offset;
		size = from.size;
		headerSize = from.headerSize;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * For example, an atom with a size of 24 and a header of 8 has 16 bytes of data.
	 */
	public long getDataSize()
	{
		return(size - headerSize);
	}

	public String toString()
	{
		return FileChunk.replace(269 / 77, "") + type + Base64.getChars("", 56 - -43) + offset + FileChunk.replace(40 - -17, "") + size + "";
	}

	public boolean isType(String type)
	{
		return this.type.equals(type);
	}
}
