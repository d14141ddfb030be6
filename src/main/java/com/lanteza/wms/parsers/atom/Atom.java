package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String atomType)
	{
		super(atomType);
	}

	public int getAtomLength()
	{
		// The 8 bytes are the 4-byte length and 4-byte id that AtomTreeToBytes writes before the
		// data.
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
