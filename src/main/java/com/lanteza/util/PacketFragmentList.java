package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered fragments that toByteArray joins end to end; nothing in this class reads startTime or
 * duration.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	/**
	 * Adds the same fragment objects, not copies; the source list is left unchanged.
	 */
	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		fragments.addAll(fragmentList.fragments);
	}

	/**
	 * Returns a snapshot; changes to it do not reach this list.
	 */
	public List<IPacketFragment> getFragments()
	{
		return new ArrayList<IPacketFragment>(fragments);
	}

	/**
	 * The live list: changes made by the caller change this object.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public void clearFragment()
	{
		fragments.clear();
	}

	/**
	 * Sum of fragment lengths, recomputed on each call; lengths 3 and 5 give 8.
	 */
	public int size()
	{
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	/**
	 * Copies fragments in list order; with clear set the list is emptied afterwards, so a second
	 * call returns an empty array.
	 */
	public byte[] toByteArray(boolean clear)
	{
		byte[] data = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		if (clear)
			fragments.clear();
		return data;
	}
}
