/*
 * Holds a named set of stream names, along with an id, an optional media list and properties that
 * are created on demand, and builds a cached key string from them. Every access to the name set
 * locks on the set itself. Each add or remove clears the cached key, so the next toHashString call
 * rebuilds it. getNames and addNamesToSet hand out copies of the contents rather than the set
 * itself.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup 
{
	private Set<String> names = new HashSet<String>();
	private String name = FileChunk.replace(3 + 68, "");
	private long id = -1L;
	/**
	 * Null means the key must be rebuilt; add, addAll and remove reset it while holding the names
	 * lock.
	 */
	private String cachedHashString = null;
	private MediaList mediaList = null;
	private com.lanteza.wms.application.WMSProperties properties = null;

	public boolean add(String name)
	{
		synchronized(names)
		{
			cachedHashString = null;
			return names.add(name);
		}
	}

	public boolean addAll(Collection<String> nameSet)
	{
		synchronized(names)
		{
			cachedHashString = null;
			return names.addAll(nameSet);
		}
	}
	
	public boolean remove(String name)
	{
		synchronized(names)
		{
			cachedHashString = null;
			return names.remove(name);
		}
	}

	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}

	public void addNamesToSet(Set<String> toSet)
	{
		synchronized(names)
		{
			toSet.addAll(names);
		}
	}

	/**
	 * Copies the names into a new HashSet under the lock, so callers can change the result without
	 * affecting the group or holding its lock.
	 */
	public Set<String> getNames()
	{
		Set<String> retNames = new HashSet<String>();
		
		synchronized(names)
		{
			retNames.addAll(names);
		}

		return retNames;
	}
	
	/**
	 * Builds the key from the group name followed by every member name in sorted order, so two
	 * groups with the same name and members produce the same string whatever order the names were
	 * added in.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if (cachedHashString != null)
				return cachedHashString;
		}
		
		String retStr = "" + name + "";
		
		List<String> nameList = new ArrayList<String>();
		
		// The check and the rebuild are separate locked blocks; the rebuild reads the set as it is
		// at that moment, so a change made in between is included in the cached string.
		synchronized(names)
		{
			nameList.addAll(names);
			Collections.sort(nameList);
			
			for(String name : nameList)
				retStr += name + "";
			
			cachedHashString = retStr;
		}
		
		return retStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	
	public com.lanteza.wms.application.WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * With create true, an empty properties object is made on the first call and then kept; with
	 * false, null is returned when none exists yet.
	 */
	public com.lanteza.wms.application.WMSProperties getProperties(boolean create)
	{
		if (create & properties == null)
			properties = new com.lanteza.wms.application.WMSProperties();
		return properties;
	}
}
