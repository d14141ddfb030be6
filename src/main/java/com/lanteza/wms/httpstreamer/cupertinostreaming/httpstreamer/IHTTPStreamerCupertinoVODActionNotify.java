package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Callbacks around a VOD index. The session raises create, init, open and index notifications in
 * that order, each after its step succeeds. Destroy follows every close, including after a failed
 * creation.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The session passes the stream name as fileName and the resolved name as filePath.
	 * fileQueryStr is the session query string, or null when there is no session.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr);
	public void onInit(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr);
	public void onOpen(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr);
	public void onIndex(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr);
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex vodIndex);
}
