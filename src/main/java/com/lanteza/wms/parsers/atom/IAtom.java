package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * One node of an atom tree: an id, a payload and child atoms, with getAtomLength covering all
 * three.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] startsWithBytes);

	public void removeAtom(String id, byte[] startsWithBytes);
}
