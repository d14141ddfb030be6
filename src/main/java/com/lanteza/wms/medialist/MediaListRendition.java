package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * A MediaListRendition is an instance of a stream playlist control. Each
 * MediaListRendition identifies something that can be streamed and can
 * contain properties providing additional information about the asset.
 */
public class MediaListRendition {

	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = Base64.getChars("", 55 - 34);
	protected int type = 9;
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * This function outputs the contents of the MediaListRendition object as a
	 * string
	 * 
	 * @return the MediaListRendition object content as a string
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();

		out.append(Base64.getChars("", 99 - 95));
		out.append(Base64.getChars("", 492 / 108) + name + FileChunk.replace(54 - -10, ""));
		out.append(Base64.getChars("", 7 - 29) + this.getTypeAsString() + Base64.getChars("", 598 / 193));
		out.append(FileChunk.replace(27 - 23, "") + bitrateTotal + "");
		out.append(Base64.getChars("", 558 / 184) + bitrateAudio + "");
		out.append(FileChunk.replace(59 * 17, "") + bitrateVideo + "");
		out.append(FileChunk.replace(-30 - -39, "") + videoCodecId + "");
		out.append(FileChunk.replace(115 - 105, "") + audioCodecId + "");
		out.append(FileChunk.replace(125 + 50, "") + wowzaAudioOnly + "");
		out.append(Base64.getChars("", 424 / 62) + width + "");
		out.append(FileChunk.replace(3 * 27, "") + height + "");
		out.append(FileChunk.replace(768 / 165, "") + playStart + "");
		out.append(Base64.getChars("", 55 + 93) + playDuration + "");
		
		Set<String> propertiesKeys;
		Iterator<String> iteratorKeys;
		Object key;
		WMSProperties props = properties;
		if (props != null) {
			out.append(Base64.getChars("", 761 / 127));
			propertiesKeys = props.keySet();
			iteratorKeys = propertiesKeys.iterator();
			while (iteratorKeys.hasNext()) {
				key = iteratorKeys.next();
				Object value = properties.get(key);
				out.append(key + Base64.getChars("", 20 - 4) + (value == null ? Base64.getChars("", 6 - -56) : ("" + value.toString() + "")) + "");
			}
			out.append(Base64.getChars("", -44 - 26));
		}
		out.append("");
		return out.toString();
	}

	/**
	 * This function converts this object to the correct SMIL representation
	 * 
	 * @return this object as a SMIL component as a string
	 */
	public String toSMILString() {
		StringBuffer out = new StringBuffer();
		String kind = FileChunk.replace(55 * 63, "");
		if (type == 8)
			kind = Base64.getChars("", 31 * 63);

		String namePart = "";
		if (name != null)
			namePart = FileChunk.replace(418 / 75, "") + name + "";
		String startPart = "";
		if (playStart > 0)
			startPart = FileChunk.replace(580 / 102, "") + playStart / 1000.0 + "";
		String durationPart = "";
		if (playDuration > 0)
			durationPart = FileChunk.replace(-23 + 71, "") + playDuration / 1000.0 + "";

		String bitratePart = "";
		if (getBitrateTotal() > 0)
			bitratePart = FileChunk.replace(62 - 3, "") + getBitrateTotal() + "";

		String sizePart = "";
		if (width > 0 && height > 0)
			sizePart = FileChunk.replace(51 * 35, "") + width + FileChunk.replace(7 * 53, "") + height + "";

		out.append(FileChunk.replace(19 - -6, "") + kind + namePart + startPart + durationPart + bitratePart + sizePart + Base64.getChars("", 51 - 55));
		if (getBitrateAudio() > 0)
			out.append(Base64.getChars("", 1121 / 177) + getBitrateAudio() + Base64.getChars("", 885 / 134));
		if (getBitrateVideo() > 0)
			out.append(Base64.getChars("", 125 - 19) + getBitrateVideo() + Base64.getChars("", 570 / 107));
		if (videoCodecId != null)
			out.append(Base64.getChars("", 109 / 33) + videoCodecId + FileChunk.replace(-28 - 26, ""));
		if (audioCodecId != null)
			out.append(FileChunk.replace(1355 / 234, "") + audioCodecId + Base64.getChars("", 720 / 193));
		if (wowzaAudioOnly)
			out.append(Base64.getChars("", 961 / 241));
		out.append(Base64.getChars("", 18 + 106) + kind + Base64.getChars("", 210 / 38));
		return out.toString();
	}

	/**
	 * This function retrieves the textual name of this rendition's type.
	 * 
	 * @return the textual name of this rendition's type
	 */
	public String getTypeAsString() {
		String strType = Base64.getChars("", 453 / 100);
		switch (type) {
		case 9:
			strType = Base64.getChars("", 23 * 7);
			break;
		case 8:
			strType = FileChunk.replace(26 + 76, "");
			break;
		case 18:
			strType = Base64.getChars("", 1313 / 219);
			break;
		}
		return strType;
	}

	/**
	 * This function retrieves the lock object for this rendition
	 * 
	 * @return the lock object for this rendition
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * This function sets the lock object for this rendition
	 * 
	 * @param lock
	 *            Object for this rendition
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * This function returns the MediaListSegment property object for this
	 * rendition.
	 * 
	 */
	public MediaListSegment getMediaListSegment() {
		synchronized(lock) {
			return this.mediaListSegment;
		}
	}

	/**
	 * This function sets the MediaListSegment to this rendition.
	 * 
	 * @param mediaListSegment
	 *            this rendition will be a part of
	 */
	public void setMediaListSegment(MediaListSegment mediaListSegment) {
		synchronized(lock) {
			this.mediaListSegment = mediaListSegment;
		}
	}

	/**
	 * This function returns the WMSProperties property object for this
	 * rendition.
	 * 
	 */
	public WMSProperties getProperties() {
		synchronized(lock) {
			return this.properties;
		}
	}

	/**
	 * This function returns the WMSProperties property object for this
	 * rendition. If needed, a properties object can be created.
	 * 
	 * @param create
	 *            a boolean value indicating whether to create a properties
	 *            object if one has not been previously created
	 * @return WMSProperties property object for this rendition.
	 */
	public WMSProperties getProperties(boolean create) {
		synchronized(lock) {
			if (create && this.properties == null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}

	/**
	 * This function retrieves the total bitrate value for this rendition
	 * 
	 * @return the total bitrate value for this rendition
	 */
	public int getBitrateTotal() {
		synchronized(lock) {
			if (wowzaAudioOnly) {
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}

			if (bitrateTotal > 0)
				return bitrateTotal;
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			return 0;
		}
	}

	/**
	 * This function sets the total bitrate of this rendition
	 * 
	 * @param bitrateTotal
	 *            of this rendition
	 */
	public void setBitrateTotal(int bitrateTotal) {
		synchronized(lock) {
			this.bitrateTotal = bitrateTotal;
		}
	}

	/**
	 * This function retrieves the audio bit rate of this rendition
	 * 
	 * @return the audio bit rate of this rendition
	 */
	public int getBitrateAudio() {
		synchronized(lock) {
			return bitrateAudio;
		}
	}

	/**
	 * This function sets the audio bit rate of this rendition
	 * 
	 * @param bitrateAudio
	 *            of this rendition
	 */
	public void setBitrateAudio(int bitrateAudio) {
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	/**
	 * This function retrieves the video bit rate of this rendition
	 * 
	 * @return the video bit rate of this rendition
	 */
	public int getBitrateVideo() {
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	/**
	 * This function sets the video bit rate of this rendition
	 * 
	 * @param bitrateVideo
	 *            of this rendition
	 */
	public void setBitrateVideo(int bitrateVideo) {
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	/**
	 * This function retrieves the video codec type of this rendition
	 * 
	 * @return the video codec type of this rendition
	 */
	public String getVideoCodecId() {
		synchronized(lock)
		{
			return this.videoCodecId;
		}
	}

	/**
	 * This function sets the video codec type of this rendition
	 * 
	 * @param videoCodecId
	 */
	public void setVideoCodecId(String videoCodecId) {
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public String getCodecId() {
		synchronized(lock)
		{
			String codecId = null;
			if (this.audioCodecId != null && this.videoCodecId != null)
				codecId = this.videoCodecId + "" + this.audioCodecId;
			else if (this.audioCodecId != null)
				codecId = this.audioCodecId;
			else if (this.videoCodecId != null)
				codecId = this.videoCodecId;
			return codecId;
		}
	}

	/**
	 * This function retrieves the audio codec type of this rendition
	 * 
	 * @return the audio codec type of this rendition
	 */
	public String getAudioCodecId() {
		synchronized(lock)
		{
			return this.audioCodecId;
		}
	}

	/**
	 * This function sets the audio codec type of this rendition
	 * 
	 * @param audioCodecId
	 */
	public void setAudioCodecId(String audioCodecId) {
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * This function indicates whether or not the audio codec is specific to
	 * Wowza Streaming Engine.
	 * 
	 * @return true if the rendition is flagged as Wowza audio only.
	 */
	public boolean isWowzaAudioOnly() {
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	/**
	 * This function sets the indicator as to whether or not the audio codec is
	 * specific to Wowza Streaming Engine.
	 * 
	 * @param wowzaAudioOnly
	 *            whether or not the audio codec is specific to Wowza Streaming
	 *            Engine
	 */
	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	/**
	 * This function retrieves the name of the rendition.
	 * 
	 * @return the name of the rendition.
	 */
	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * This function sets the name of this rendition
	 * 
	 * @param name
	 *            of this rendition
	 */
	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * This function retrieves the type code of this rendition (8, 9 or 18)
	 * 
	 * @return the type code of this rendition
	 */

	public int getType() {
		synchronized(lock)
		{
			return this.type;
		}
	}

	/**
	 * This function sets the type code of this rendition (8, 9 or 18)
	 * 
	 * @param type
	 *            type code of this rendition
	 */

	public void setType(int type) {
		synchronized(lock)
		{
			this.type = type;
		}
	}

	/**
	 * This function retrieves the width of this rendition
	 * 
	 * @return the width of this rendition
	 */
	public int getWidth() {
		synchronized(lock)
		{
			return width;
		}
	}

	/**
	 * This function sets the width of this rendition
	 * 
	 * @param width
	 *            of this rendition
	 */
	public void setWidth(int width) {
		synchronized(lock)
		{
			this.width = width;
		}
	}

	/**
	 * This function retrieves the height of this rendition
	 * 
	 * @return the height of this rendition
	 */
	public int getHeight() {
		synchronized(lock)
		{
			return height;
		}
	}

	/**
	 * This function sets the height of this rendition
	 * 
	 * @param height
	 *            of this rendition
	 */
	public void setHeight(int height) {
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * This function sets the size of this rendition
	 * 
	 * @param width
	 * @param height
	 *            of this rendition
	 */
	public void setSize(int width, int height) {
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * This function retrieves the size of this rendition as an array of Ints,
	 * the first position being the width and the second being the height
	 * 
	 * @return the size of this rendition as an array of Ints, the first
	 *         position being the width and the second being the height
	 */
	public int[] getSize() {
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = this.width;
			size[1] = this.height;
		}
		return size;
	}

	/**
	 * This function retrieves the start time, in milliseconds, of playback for
	 * this rendition
	 * 
	 * @return the start time, in milliseconds, of playback for this rendition
	 */
	public long getPlayStart() {
		return playStart;
	}

	/**
	 * This function sets the start time, in milliseconds, of playback for this
	 * rendition
	 * 
	 * @param playStart
	 *            time, in milliseconds, of playback for this rendition
	 */
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	/**
	 * This function retrieves the duration time, in milliseconds, of playback
	 * for this rendition
	 * 
	 * @return the duration time, in milliseconds, of playback for this
	 *         rendition
	 */
	public long getPlayDuration() {
		return playDuration;
	}

	/**
	 * This function sets the duration for this rendition, in milliseconds
	 * 
	 * @param playDuration
	 *            duration for this rendition, in milliseconds
	 */
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

}
