package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}

	/**
	 * An out-of-range index, including a negative one, returns null instead of throwing. Callers
	 * can probe past the end without checking size first.
	 */
	public synchronized PlaylistNode get(int index)
	{
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public synchronized int size()
	{
		return nodes.size();
	}
}
