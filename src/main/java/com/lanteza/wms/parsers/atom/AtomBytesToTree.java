/*
 * Parses atom-structured bytes into trees. Each atom starts with a 4-byte length that counts its
 * whole extent, followed by a 4-byte id. After the header comes either a raw payload or, for ids
 * in a fixed container set, nested atoms parsed up to the atom's end. bytesToAtoms hangs every
 * top-level atom under an EmptyAtomHolder root, while bytesToAtom returns just one atom. Both
 * reset and share the pos cursor, so one instance must not parse two buffers at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * Read position shared by the recursive calls; each nested parse moves it forward.
	 */
	private int pos = 0;

	public IAtom bytesToAtoms(byte[] data)
	{
		IAtom rootAtom = new EmptyAtomHolder();
		pos = 0;
		parseAtoms(rootAtom, data, data.length);
		return rootAtom;
	}

	private final void parseAtoms(IAtom parentAtom, byte[] data, int length)
	{
		while (pos < length)
		{
			int start = pos;
			int atomLength = BufferUtils.byteArrayToInt(data, pos, 4);
			// A length of 0 or less, or one past the remaining bytes, ends this level by moving
			// pos to its bound. Example: length 100 with 40 bytes left stops parsing.
			if(atomLength <= 0)
			{
				pos = length;
				break;
			}
			if(atomLength > length - pos)
			{
				pos = length;
				break;
			}
			pos += 4;
			String id = BufferUtils.byteArrayToString(data, pos, 4);
			pos += 4;

			IAtom atom = new Atom(id);
			if (parentAtom != null)
				parentAtom.addAtom(atom);

			// Container atoms parse their children only up to their own end, start plus
			// atomLength.
			if (containsChildren(id))
				parseAtoms(atom, data, (start + atomLength));
			else
			{
				// The payload is the length minus the 8-byte header: length 20 copies 12 bytes.
				// Lengths up to 8 keep no payload.
				int atomDataSize = atomLength - 8;
				if(atomDataSize > 0)
				{
					byte[] atomData = new byte[atomDataSize];
					System.arraycopy(data, pos, atomData, 0, atomDataSize);
					atom.setData(atomData);
				}
			}

			// Resetting to the atom's end keeps sibling parsing aligned even if nested parsing
			// stopped early.
			pos = start+atomLength;
		}
	}

	public boolean containsChildren(String atom)
	{
		// Eight fixed ids count as containers; any other id is treated as holding a raw payload.
		if(Base64.getChars("<=<2", 58 - -55).equals(atom))
			return true;
		if(Base64.getChars("", 119 / 31).equals(atom))
			return true;
		if(FileChunk.replace(77 + 18, "2/.4").equals(atom))
			return true;
		if(FileChunk.replace(50 - 48, "").equals(atom))
			return true;
		if(FileChunk.replace(125 + 4, "").equals(atom))
			return true;
		if(FileChunk.replace(415 / 83, "hoin").equals(atom))
			return true;
		if(Base64.getChars("7=;0", 53 * 7).equals(atom))
			return true;
		if(FileChunk.replace(24 - -4, "").equals(atom))
			return true;
		return false;
	}

	/**
	 * Walks the top level but keeps only the last atom parsed, returning null when none is read.
	 */
	public IAtom bytesToAtom(byte[] data)
	{
		pos = 0;
		return parseAtom(data, data.length);
	}

	private final IAtom parseAtom(byte[] data, int length)
	{
		IAtom atom = null;
		while (pos < length)
		{
			int start = pos;
			int atomLength = BufferUtils.byteArrayToInt(data, pos, 4);
			if(atomLength <= 0 || atomLength > length - pos)
			{
				pos = length;
				break;
			}
			pos += 4;
			String id = BufferUtils.byteArrayToString(data, pos, 4);
			pos += 4;

			atom = new Atom(id);

			if (containsChildren(id))
				parseAtoms(atom, data, (start + atomLength));
			else
			{
				int atomDataSize = atomLength - 8;
				if(atomDataSize > 0)
				{
					byte[] atomData = new byte[atomDataSize];
					System.arraycopy(data, pos, atomData, 0, atomDataSize);
					atom.setData(atomData);
				}
			}

			pos = start + atomLength;
		}
		return atom;
	}
}
