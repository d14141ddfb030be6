package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree depth-first into one array sized by getAtomLength; pos is instance state, so
 * one instance must serialize one tree at a time.
 */
public class AtomTreeToBytes
{
	private int pos = 0;

	public byte[] toBytes(IAtom atom)
	{
		byte[] data = new byte[atom.getAtomLength()];
		pos = 0;
		// A holder writes only its children, with no header of its own.
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, data);
		else
			writeAtom(atom, data);
		return data;
	}

	private void writeAtom(IAtom atom, byte[] data)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), data, pos, 4);
		byte[] id = atom.getId().getBytes();
		// Ids longer than 4 bytes are cut to 4; shorter ones leave zero bytes.
		System.arraycopy(id, 0, data, pos + 4, Math.min(id.length, 4));
		pos += 8;
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, data, pos, atom.getDataLen());
			pos += atom.getDataLen();
		}
		writeChildren(atom, data);
	}

	private void writeChildren(IAtom atom, byte[] data)
	{
		for (IAtom child : atom.getAtoms())
			writeAtom(child, data);
	}
}
