package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import org.junit.Assert;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SmoothStreamingLivePlaylistTest
{
	private static SmoothStreamingLivePlaylistEntry entry(String bitrate, String streamName)
	{
		SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
		entry.setBitrate(bitrate);
		entry.setStreamName(streamName);
		return entry;
	}

	// the renditions are re-keyed by the bitrates measured for them, in media list order; unmapped ones keep theirs
	@Test
	public void remapBitratesKeepsTheOrder()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		playlist.put("1200000", entry("1200000", "cam_hi"));
		playlist.put("800000", entry("800000", "cam_mid"));
		playlist.put("400000", entry("400000", "cam_lo"));

		Map<String, String> measured = new HashMap<String, String>();
		measured.put("1200000", "1150000");
		measured.put("400000", "380000");
		// 800000 has no measured value and keeps its key.
		playlist.remapBitrates(measured);

		Assert.assertEquals(Arrays.asList("1150000", "800000", "380000"), playlist.getBitrates());
		// A remapped rendition is found only under its new key.
		Assert.assertNull(playlist.get("1200000"));
		SmoothStreamingLivePlaylistEntry hi = playlist.get("1150000");
		Assert.assertEquals("cam_hi", hi.getStreamName());
		Assert.assertEquals("1150000", hi.getBitrate());
		// Indexes follow the order in which the renditions were put.
		Assert.assertEquals(0, hi.getIndex());
		Assert.assertSame(playlist.get("380000"), playlist.get(2));
		// An index past the end gives null, with no exception.
		Assert.assertNull(playlist.get(3));
		Assert.assertTrue(playlist.contains("800000"));
	}

	@Test
	public void streamNamesListEachStreamOnceAndTheAudioStream()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		playlist.put("800000", entry("800000", "cam"));
		playlist.put("400000", entry("400000", "cam"));
		playlist.put("200000", entry("200000", "cam_lo"));
		playlist.setAudioStreamName("cam");
		// The two cam renditions show as one name. An audio stream that is also a video stream is
		// not repeated.
		Assert.assertEquals(Arrays.asList("cam", "cam_lo"), playlist.getStreamNames());
		playlist.setAudioStreamName("audio");
		Assert.assertEquals(Arrays.asList("cam", "cam_lo", "audio"), playlist.getStreamNames());
	}
}
