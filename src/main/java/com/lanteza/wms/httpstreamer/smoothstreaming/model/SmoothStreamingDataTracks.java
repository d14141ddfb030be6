package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// the data tracks of a live stream; guarded by the manifest lock it shares with the packetizer
public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Callers synchronize on this shared lock rather than on this object.
	 */
	public Object getLock()
	{
		return lock;
	}
}
