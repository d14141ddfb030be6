/*
 * Holds a media information atom's minf type and its child stbl atom. Each constructor gives
 * minfType a fixed starting string, and setMinfType replaces it once it is known.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom {

	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
		minfType = FileChunk.replace(57 - 6, "");
	}

	public QTAtomminf(QTAtom from) {
		super(from.type, from.offset, from.size, from.headerSize);
		minfType = FileChunk.replace(26 - 17, "");
	}

	public String getMinfType() {
		return minfType;
	}

	public void setMinfType(String minfType) {
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom() {
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom) {
		this.stblAtom = stblAtom;
	}

	
	
}
