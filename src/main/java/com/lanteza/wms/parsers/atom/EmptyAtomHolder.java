package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Parse root with no payload, whose length is the sum of its children's lengths.
 */
public class EmptyAtomHolder extends AtomBase
{

	public EmptyAtomHolder()
	{
		super(Base64.getChars("", 25 - -52));
	}

	public byte[] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
