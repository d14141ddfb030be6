package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// a fragment being built; times in 100ns units
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * -1 means no start time has been set yet.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public long size = 0;
	/**
	 * Frames in the order they were added; size and the durations are kept alongside them.
	 */
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
