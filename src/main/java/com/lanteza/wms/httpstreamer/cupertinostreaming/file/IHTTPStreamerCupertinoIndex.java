package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Per-stream index for Cupertino streaming. It holds the chunk items plus stream metadata and
 * codec info used to build playlists and chunks.
 */
public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * playStart and playDuration are in milliseconds. Readers treat a playDuration of 0 or less as
	 * play to the end.
	 */
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String filePath, long playStart, long playDuration);
	public void init();
	public void open();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public WMSProperties getProperties();

	public String getStreamName();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getStreamBitrates();
	public String getStreamNameByBitrate(long bitrate);
	public String getPlaylistStr(boolean audioOnly);
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean audioOnly);

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	public String getTitleStr();
	public void setTitleStr(String titleStr);

	public boolean isDoEncryption();
	public CupertinoEncInfo getEncInfo();
	public String getEncURL();

	/**
	 * MediaReaderH264Cupertino sets 1 when all streams are packetized as TS, 2 for MP3 audio
	 * without video, and 3 for other audio without video.
	 */
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public int getID3Bitrate(boolean audioOnly);
	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);
	/**
	 * MediaReaderH264Cupertino stores the longer of the audio and video track durations, in
	 * seconds.
	 */
	public double getDuration();
	public void setDuration(double duration);
	public long getPlayStart();
	public long getPlayDuration();

	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	/**
	 * The reader fills the returned object in place, so it is expected to be non-null.
	 */
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
}
