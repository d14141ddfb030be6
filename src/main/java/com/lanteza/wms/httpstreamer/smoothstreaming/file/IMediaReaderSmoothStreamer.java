package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A reader that builds a fragment index into an entry and serves one fragment per call. Call the
 * setters before open, and indexEntry after open.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean isSmoothVideo);
	public void setSmoothAudio(boolean isSmoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	/**
	 * requestStartTimecode is a key offset in the entry's map. Returns the fragment at or after
	 * it, or null.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long requestStartTimecode);

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long requestStartTimecode);
}
