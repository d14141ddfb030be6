package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

/**
 * Contract for a per-session index of one or more renditions. Renditions are looked up by bitrate
 * string, but in HTTPStreamerSanJoseIndex the bitrate only matters when more than one is indexed.
 */
public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamPrefix, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public IHTTPStreamerSession getHttpStreamerSession();
	public TranscoderVODSession getTranscoderSession();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public byte[] getABSTData(String bitrateStr);
	public String getPlaylistStr();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkIndex);
}
