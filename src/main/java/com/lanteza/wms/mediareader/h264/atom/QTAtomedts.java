package com.lanteza.wms.mediareader.h264.atom;

/**
 * Adds no state of its own; it is built from an atom that has already been read.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom from)
	{
		super(from);
	}
}
