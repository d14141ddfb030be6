package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/**
 * Per-request index over several entries. Entries call back into it for the session, app context,
 * PlayReady key and encryptors, and the shared video start time.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public IHTTPStreamerApplicationContext getAppContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int type, int bitrate, long timecode, boolean headersOnly);
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	/**
	 * Written by video indexing as the millisecond time of the first kept key frame. Audio
	 * indexing with a play start reads it, so audio aligns only with video indexed before it.
	 */
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
}
