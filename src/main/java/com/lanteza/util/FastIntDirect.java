package com.lanteza.util;

public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		// The cast keeps only the low 32 bits of the field value.
		return (int)getValue(index, field);
	}
}
