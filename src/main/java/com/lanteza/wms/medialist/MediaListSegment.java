package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * A MediaListSegment consists of a set of renditions of a segment of a media list item.
 * Each rendition represents the same time span as every other rendition in the list
 * of renditions.
 */

public class MediaListSegment {

	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	/**
	* This function outputs the contents of the MediaListSegment object as a string
	* @return the MediaListSegment object content as a string
	*/
	@Override
	@SuppressWarnings("unchecked")
	public String toString() {
		StringBuffer out=new StringBuffer();
		
		out.append(Base64.getChars("", 1120 / 252));
		
		Set<String> propertiesKeys;
		Iterator<String> iteratorKeys;
		Object key;
		WMSProperties props = properties;
		if(props!=null) {
			out.append(FileChunk.replace(822 / 158, ""));
			propertiesKeys = props.keySet();
			iteratorKeys = propertiesKeys.iterator();
			while(iteratorKeys.hasNext()) {
				key= iteratorKeys.next();
				Object value = properties.get(key);
				out.append(key+Base64.getChars("", -22 - -41)+(value==null?FileChunk.replace(29 * 43, ""):("" + value.toString() + "" ))+"");
			}
			out.append(Base64.getChars("", 19 * 21));
		}
		
		out.append(FileChunk.replace(13 * 57, ""));
		for(MediaListRendition mediaListRendition: renditions) {
			out.append(mediaListRendition.toString()+ "");
		}
		out.append("");
		out.append("");
		return out.toString();
	}
	
	
	/**
	 * This function creates a SMIL representation of the segment and returns it as a string
	 * @return SMIL representation of the segment
	 */
	public String toSMILString() {
		StringBuffer out=new StringBuffer();
		out.append(FileChunk.replace(49 + 63, ""));
		for(MediaListRendition mediaListRendition:renditions) {
			out.append(mediaListRendition.toSMILString());
		}
		out.append(FileChunk.replace(27 * 41, ""));
		return out.toString();
	}

	/**
	 * This function retrieves the renditions contained in the list as a List
	 * @return A List of MediaListRendition objects contained in the list
	 */
	public List<MediaListRendition> getRenditions() {
		List<MediaListRendition> renditions=new ArrayList<MediaListRendition>();
		synchronized (lock) {
			renditions.addAll(this.renditions);
		}
		return renditions;
	}

	/**
	 * This function adds the given MediaListRendition to the list of
	 * MediaLists renditions
	 * @param mediaListRendition the MediaListRendition to add to this
	 * list of renditions.
	 */
	public void addRendition(MediaListRendition mediaListRendition) {
		synchronized (lock) {
			this.renditions.add(mediaListRendition);
			mediaListRendition.setLock(lock);
			mediaListRendition.setMediaListSegment(this);
		}
	}

	/**
	 * This function inserts a MediaListRendition into the list of MediaList
	 * renditions.
	 * @param index the position in the list to add the rendition.
	 * @param mediaListRendition the MediaListRendition to inserted to
	 * this list.
	 */
	public void addRendition(int index, MediaListRendition mediaListRendition) {
		synchronized (lock) {
			if (index < this.renditions.size())
				this.renditions.add(index, mediaListRendition);
			else
				this.renditions.add(mediaListRendition);
			mediaListRendition.setLock(lock);
			mediaListRendition.setMediaListSegment(this);
		}
	}

	/**
	 * This function removes the given MediaListRendition object from this
	 * list of renditions
	 * @param mediaListRendition - the MediaListRendition object to remove
	 * from this list of renditions
	 */
	public void removeRendition(MediaListRendition mediaListRendition) {
		synchronized (lock) {
			this.renditions.remove(mediaListRendition);
		}
	}

	/**
	 * This function removes the MediaListRendition at the given index
	 * from the list of renditions
	 * @param index the position in the list to remove the rendition from
	 * @return the removed rendition
	 */
	public MediaListRendition removeRendition(int index) {
		MediaListRendition mediaListRendition=null;
		synchronized (lock) {
			if (this.renditions.size() > index)
				mediaListRendition = this.renditions.remove(index);
		}
		return mediaListRendition;
	}

	/**
	 * This function removes all renditions from the segment
	 */
	public void clearSegments() {
		synchronized (lock) {
			this.renditions.clear();
		}
	}

	/**
	 * This function retrieves the first MediaListRendition object
	 * in the list of MediaList renditions
	 * @return the first MediaListRendition object in the list of
	 * MediaList renditions
	 */
	public MediaListRendition getFirstRendition() {
		MediaListRendition mediaListRendition=null;
		synchronized (lock) {
			if(this.renditions.size()>0)
				mediaListRendition= this.renditions.get(0);			
		}
		return mediaListRendition;
	}

	/**
	 * This function retrieves the MediaListRendition at the specified index
	 * @param index the position of the rendition in the list of MediaList
	 * renditions to retrieve
	 * @return the rendition at the index, or null if the index is past the end
	 */
	public MediaListRendition getRendition(int index) {
		MediaListRendition mediaListRendition=null;
		synchronized (lock) {
			if(this.renditions.size()>index)
				mediaListRendition= this.renditions.get(index);
		}
		return mediaListRendition;
	}

	/**
	 * This function retrieves the lock object used by all renditions in the
	 * media list segment
	 * @return the lock object used by all renditions in the media list
	 * segment
	 */
	public Object getLock() {
		return lock;
	}


	/**
	 * This function sets the lock object for this segment
	 * @param lock Object for this segment
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * This function returns the MediaList property object for this
	 * segment.
	 */
	public MediaList getMediaList() {
		synchronized (lock) {
			return this.mediaList;
		}
	}

	/**
	 * This function sets the MediaList to this segment.
	 * @param mediaList this segment will be a part of
	 */
	public void setMediaList(MediaList mediaList) {
		synchronized (lock) {
			this.mediaList = mediaList;
		}
	}

	/**
	* This function returns the WMSProperties property object
	* for this segment.
	*/
	public WMSProperties getProperties() {
		synchronized (lock) {
			return this.properties;
		}
	}

	/**
	* This function returns the WMSProperties property object
	* for this segment. If needed, a properties object can be
	* created.
	*
	* @param create        a boolean value indicating whether to create
	*                        a properties object if one has not
	*                        been previously created
	* @return the properties object, or null if none exists and create is false
	*/

	public WMSProperties getProperties(boolean create) {
		synchronized (lock) {
			if(create && this.properties==null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}
	
	
}
