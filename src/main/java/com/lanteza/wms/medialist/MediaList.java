package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A MediaList is a set of stream playlist controls where each control is a
 * MediaListSegment that can support an alternate rendering of that segment
 */
public class MediaList {

	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	protected Object lock = new Object();

	/**
	 * This function outputs the contents of the MediaList as a string
	 * 
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();

		out.append(Base64.getChars("", 22 + 5));
		out.append(FileChunk.replace(1246 / 195, "") + name + Base64.getChars("", 38 - 17));

		Set<String> propertiesKeys;
		Iterator<String> iteratorKeys;
		Object key;
		WMSProperties props = properties;
		if (props != null) {
			out.append(FileChunk.replace(39 * 63, ""));
			propertiesKeys = props.keySet();
			iteratorKeys = propertiesKeys.iterator();
			while (iteratorKeys.hasNext()) {
				key = iteratorKeys.next();
				Object value = properties.get(key);
				out.append(key + Base64.getChars("", 844 / 128) + (value == null ? FileChunk.replace(7 - 29, "") : ("" + value.toString() + "")) + "");
			}
			out.append(FileChunk.replace(45 * 17, ""));
		}

		out.append(Base64.getChars("", 238 / 55));
		for (MediaListSegment mediaListSegment : segments) {
			out.append(mediaListSegment.toString() + "");
		}
		out.append("");
		out.append("");
		return out.toString();
	}

	/**
	 * This function creates a SMIL representation of the list and returns it as
	 * a string
	 * 
	 * @return SMIL representation of the list
	 */
	public String toSMILString() {
		StringBuffer out = new StringBuffer();
		out.append(Base64.getChars("", 311 / 98));
		for (MediaListSegment mediaListSegment : segments) {
			out.append(mediaListSegment.toSMILString());
		}
		out.append(FileChunk.replace(29 + 9, ""));
		return out.toString();
	}

	/**
	 * This function clears the media list segments and properties
	 * 
	 */
	public void reset() {
		synchronized(lock) {
			this.segments.clear();
			this.properties=null;
		}
	}

	/**
	 * This function retrieves the segments contained in the list as a List
	 * 
	 * @return A List of MediaListSegment objects contained in the list
	 */
	public List<MediaListSegment> getSegment() {
		List<MediaListSegment> segment = new ArrayList<MediaListSegment>();
		synchronized(lock) {
			segment.addAll(this.segments);
		}
		return segment;
	}

	/**
	 * This function appends a single media segment to the end of the list.
	 * 
	 * @param mediaListSegment
	 *            the MediaListSegment to add to this list
	 */
	public void addSegment(MediaListSegment mediaListSegment) {
		synchronized(lock) {
			this.segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	/**
	 * This function inserts a MediaListSegment into the list of MediaList
	 * segments.
	 * 
	 * @param index
	 *            the position in the list to add the segment.
	 * @param mediaListSegment
	 *            the MediaListSegment to inserted to this list
	 */
	public void addSegment(int index, MediaListSegment mediaListSegment) {
		synchronized(lock) {
			if (index < this.segments.size())
				this.segments.add(index, mediaListSegment);
			else
				this.segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	/**
	 * This function removes the given MediaListSegment object from this list of
	 * segments
	 * 
	 * @param mediaListSegment
	 *            the MediaListSegment object to remove from this list of
	 *            segments
	 */
	public void removeSegment(MediaListSegment mediaListSegment) {
		synchronized(lock) {
			this.segments.remove(mediaListSegment);
		}
	}

	/**
	 * This function removes the MediaListSegment at the given index from the
	 * list of segments
	 * 
	 * @param index
	 *            the position in the list to remove the segment from
	 * @return the removed MediaListSegment
	 */
	public MediaListSegment removeSegment(int index) {
		MediaListSegment mediaListSegment = null;
		synchronized(lock) {
			if (this.segments.size() > index)
				mediaListSegment = this.segments.remove(index);
		}
		return mediaListSegment;
	}

	/**
	 * This function removes all segments from the list
	 * 
	 */
	public void clearSegments() {
		synchronized(lock) {
			this.segments.clear();
		}
	}

	/**
	 * This function retrieves the first MediaListSegment object in the list of
	 * MediaList segments
	 * 
	 * @return the first MediaListSegment object in the list of MediaList
	 *         segments
	 */
	public MediaListSegment getFirstSegment() {
		MediaListSegment mediaListSegment = null;
		synchronized(lock) {
			if (this.segments.size() > 0)
				mediaListSegment = this.segments.get(0);
		}
		return mediaListSegment;
	}

	/**
	 * This function retrieves the MediaListSegment at the specified index.
	 * 
	 * @param index
	 *            the position of the segment in the list of MediaList segments
	 *            to retrieve
	 * @return the segment at the index, or null if the index is past the end
	 */
	public MediaListSegment getSegment(int index) {
		MediaListSegment mediaListSegment = null;
		synchronized(lock) {
			if (this.segments.size() > index)
				mediaListSegment = this.segments.get(index);
		}
		return mediaListSegment;
	}

	/**
	 * This function retrieves the lock object used by all segments and
	 * renditions in the media list
	 * 
	 * @return the lock object used by all segments and renditions in the media
	 *         list
	 */
	public Object getLock() {
		return lock;
	}
	
	/**
	 * This function returns the WMSProperties property object for this object.
	 */
	public WMSProperties getProperties() {
		synchronized(lock) {
			return this.properties;
		}
	}

	/**
	 * This function returns the WMSProperties property object for this object.
	 * If needed, a properties object can be created.
	 * 
	 * @param create
	 *            a boolean value indicating whether to create a properties
	 *            object if one has not been previously created
	 * @return the properties object, or null if none exists and create is false
	 */
	
	public WMSProperties getProperties(boolean create) {
		synchronized(lock) {
			if (create && this.properties == null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}

	
	/**
	 * get media list name
	 * @return media list name
	 */
	public String getName() {
		synchronized(lock) {
			return name;
		}
	}

	/**
	 * set media list name
	 * @param name
	 */
	public void setName(String name) {
		synchronized(lock) {
			this.name = name;
		}
	}

}
