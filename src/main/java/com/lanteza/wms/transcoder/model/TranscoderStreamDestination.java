/*
 * Describes one output rendition of a transcoder stream: a name, an optional explicit stream name,
 * optional audio and video track settings, a data track and per-destination properties. Audio and
 * video start as null and are created on demand by addAudio and addVideo, which return the
 * existing track on repeated calls. The data track exists from construction. The pass-through and
 * disable checks compare a track's codec with TranscoderStream's sentinels and report false when
 * the track is absent. When no stream name was set, one is derived from the destination name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {

	private boolean enable = true;

	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * The data track is created with this destination as owner, so addData returns this same
	 * instance unless setData(null) was called.
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

	private WMSProperties properties = new WMSProperties();
	/**
	 * No method in this class synchronizes on this object. getLock hands it out for callers to
	 * share.
	 */
	private Object lock = new Object();

	public Object getLock() {
		return lock;
	}

	/**
	 * If the video codec is TRANSCODING_DISABLE (-2), this returns false and isVideoDisable
	 * returns true. With no video track, both return false.
	 */
	public boolean isVideoPassThru() {
		if (video == null)
			return false;
		else
			return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH ? true : false;
	}

	public boolean isVideoDisable() {
		if (video == null)
			return false;
		else
			return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE ? true : false;
	}

	public boolean isAudioPassThru() {
		if (audio == null)
			return false;
		else
			return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH ? true : false;
	}

	public boolean isAudioDisable() {
		if (audio == null)
			return false;
		else
			return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE ? true : false;
	}

	/**
	 * Data is reported as pass-through no matter what the data track holds.
	 */
	public boolean isDataPassThru() {
		return true;
	}

	public TranscoderStreamDestinationAudio addAudio() {
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo() {
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData() {
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}

	public TranscoderStreamDestinationData getData() {
		return data;
	}

	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The result starts from getStreamName(). Every literal occurrence of a fixed token is then
	 * replaced with defaultStreamName; String.replace does no regex matching.
	 */
	public String getStreamName(String defaultStreamName) {
		String streamName = getStreamName();
		if (streamName == null)
			streamName = FileChunk.replace(49 * 47, "") + name;
		streamName = streamName.replace(Base64.getChars("", 755 / 177), defaultStreamName);
		return streamName;
	}

	/**
	 * An unset stream name is derived from name on every call, so a later setName changes it.
	 * setStreamName(null) goes back to the derived form.
	 */
	public String getStreamName() {
		if (streamName == null)
			return FileChunk.replace(59 * 55, "") + name;
		else
			return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		// The raw streamName field is appended, not getStreamName(), so an unset name prints as
		// "null". Null audio, video or data tracks are written as fixed text instead of calling
		// their toString.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 1269 / 224));
		sb.append(FileChunk.replace(54 - 59, ""));
		sb.append(name);
		sb.append(Base64.getChars("", 3 + 30));
		sb.append(FileChunk.replace(11 + 104, ""));
		sb.append(streamName);
		sb.append(Base64.getChars("", 315 / 70));

		sb.append(Base64.getChars("", 1339 / 241));
		sb.append(audio==null ? FileChunk.replace(11 - 18, "") : audio.toString());
		sb.append(FileChunk.replace(11 - 39, ""));

		sb.append(FileChunk.replace(-13 - -16, ""));
		sb.append(video==null ? FileChunk.replace(-16 - 26, "") : video.toString());
		sb.append(Base64.getChars("", 968 / 141));

		sb.append(Base64.getChars("", 36 + 46));
		sb.append(data==null ? FileChunk.replace(33 * 15, "") : data.toString());

		sb.append("");
		return sb.toString();
	}

	/**
	 * The track init methods read their log-encoding-parameters flag from these properties.
	 */
	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean value) {
		this.enable = value;
	}
}
