package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the renditions of a live media list by bitrate, in media list order, and its audio stream
public class SmoothStreamingLivePlaylist
{
	/**
	 * Keyed by bitrate string; the LinkedHashMap keeps insertion order, which get(int) and
	 * getBitrates rely on.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The index is the count of entries already held, so entries put under new bitrates are
		// numbered 0, 1, 2 in order.
		entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Builds a list of the values on each call to reach the position; an out-of-range index
		// gives null instead of throwing.
		return index >= 0 && index < entries.size() ? new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index) : null;
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers can iterate it without holding this object's lock.
		return new ArrayList<String>(entries.keySet());
	}

	// the rendition streams and the audio stream
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Several renditions can share one stream, so each name is listed once; the audio
			// stream comes last unless a rendition already uses it.
			if (!streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	// re-keys the entries by the mapped bitrates, keeping their order
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// Bitrates missing from the map keep their key. If two bitrates map to the same value, the
		// later entry replaces the earlier one at the earlier's position. Indexes are not
		// renumbered.
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			String bitrate = bitrateMap.containsKey(entry.getKey()) ? bitrateMap.get(entry.getKey()) : entry.getKey();
			entry.getValue().setBitrate(bitrate);
			remapped.put(bitrate, entry.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
