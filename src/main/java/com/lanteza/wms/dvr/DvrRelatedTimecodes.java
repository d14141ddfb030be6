/*
 * Value holder for three public long fields, each -1 until set directly or through the
 * three-argument constructor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public long a = -1L;
	public long v = -1L;
	public long d = -1L;
	
	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 23 - 51), a, v, d);
	}
}
