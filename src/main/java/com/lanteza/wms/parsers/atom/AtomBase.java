/*
 * Base for a tree of atoms: each node has an id, an optional byte payload and an ordered list of
 * child atoms. Lookups and removals scan the children in order and act on the first one whose id
 * matches. Lookups and removals can also require the child's payload to begin with given bytes.
 * Subclasses supply getAtomLength, which the children-length sum relies on.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{

	private String atomType;
	private byte[] data;
	/**
	 * Insertion order is kept, and it decides which duplicate id a lookup or removal finds first.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();

	public AtomBase(String atomType)
	{
		this.atomType = atomType;
	}

	public String getId()
	{
		return atomType;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataLen()
	{
		// A missing payload counts as length 0.
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int getChildrenAtomLength()
	{
		int len = 0;

		// Sums each direct child's own reported length; no children gives 0.
		for (IAtom atom : children)
		{
			len += atom.getAtomLength();
		}

		return len;
	}

	/**
	 * @return the children
	 */
	public List<IAtom> getAtoms()
	{
		// Returns the live list, so callers' changes alter this atom's children.
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	/**
	 * @param id
	 *            of atom to find
	 * @return the first matching atom, or null
	 */
	public IAtom getAtom(String id)
	{
		for (IAtom atom : children)
		{
			// A null id throws here, since equals is called on it.
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}
	
	/**
	 * @param id
	 *            of atom to find
	 * @param startsWithBytes
	 *            the atom data must start with
	 * @return the first matching atom, or null
	 */
	public IAtom getAtom(String id,byte[] startsWithBytes)
	{
		// A null prefix matches nothing, while an empty prefix behaves like a lookup by id alone.
		if(startsWithBytes == null)
			return null;

		int startWithLen = startsWithBytes.length;
		if(startWithLen == 0)
			return getAtom(id);

		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()))
			{
				// The length check stops shorter payloads from matching: a 4-byte prefix against a
				// 2-byte payload is skipped.
				if(startWithLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(),startsWithBytes))
					return atom;
			}
		}
		return null;
	}

	public void removeAtom(String id)
	{
		int index = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				index = i;
				break;
			}
		}
		// Only the first matching child is removed; later duplicates stay.
		if (index != -1)
			children.remove(index);

		return;
	}
	
	public void removeAtom(String id, byte[] startsWithBytes)
	{
		// A null prefix removes nothing; an empty one removes by id alone.
		if (startsWithBytes == null)
			return;

		int startWithLen = startsWithBytes.length;
		if(startWithLen == 0)
		{
			removeAtom(id);
			return;
		}
		
		int index = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				if(startWithLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(),startsWithBytes))
				{
					index = i;
					break;
				}
			}
		}
		if (index != -1)
			children.remove(index);

		return;
	}

	public String toString()
	{
		return String.format(FileChunk.replace(39 * 23, ""),getId(),getDataLen(),getDebugAtomBytes(data));
	}	
	
	protected String getDebugAtomBytes(byte[] atomBytes)
	{
		if(atomBytes == null)
			return "";
		// At most the first 16 bytes are shown, with newlines stripped so the text stays on one
		// line.
		int bytesLen = Math.min(atomBytes.length,16);
		return DebugUtils.formatBytes(atomBytes, 0, bytesLen).replaceAll("\n","");
	}	
}
