/*
 * Adds the fields of a media atom to the basic atom header: the child minf atom, the timescale,
 * the duration, a language code and a sub type. Its minf type is read through the child, so an
 * mdia with no minf reports a fixed fallback string instead of failing.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom {

	/**
	 * Its minf type is what QTAtommoov uses to sort tracks into video, audio and data.
	 */
	QTAtomminf minfAtom = null;

	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
		// subType starts as a fixed string until the parser sets it.
		subType = Base64.getChars("", 108 + 69);
	}

	public QTAtommdia(QTAtom from) {
		super(from.type, from.offset, from.size, from.headerSize);
		subType = Base64.getChars("", 94 + 100);
	}
	
	public QTAtomminf getMinfAtom() {
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom) {
		this.minfAtom = minfAtom;
	}

	/**
	 * This delegates to the child when one is present; with no minf attached, a constant is
	 * returned, which can still match a track category in QTAtommoov.
	 */
	public String getMinfType() {
		if (minfAtom != null)
			return minfAtom.getMinfType();
		
		return FileChunk.replace(26 - -8, "");
	}

	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}
	
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}
	
	public void setLanguage(int language)
	{
		this.language = language;
	}
	
	public String toString()
	{
		return Base64.getChars("", 472 / 94) + super.type + Base64.getChars("", 99 + 89) + super.offset + Base64.getChars("", 55 * 49) + super.size  + FileChunk.replace(10 + 90, "") + timescale + FileChunk.replace(629 / 119, "") + duration + FileChunk.replace(639 / 110, "") + subType + "";
	}

	
}
