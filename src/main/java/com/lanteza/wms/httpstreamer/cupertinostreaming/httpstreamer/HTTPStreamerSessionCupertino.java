package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session for one Cupertino HTTP client. It caches the VOD indexes it creates, keyed by request
 * parameters, and closes them all on shutdown.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();

	/**
	 * Stays -1 until the first VOD chunk is logged, so the first chunk is never reported as a
	 * seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();

		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	private static HTTPStreamerApplicationContextCupertinoStreamer getVODListener(IHTTPStreamerApplicationContext appCtx)
	{
		return appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer ? (HTTPStreamerApplicationContextCupertinoStreamer)appCtx : null;
	}

	/**
	 * Closes the index, then tells the VOD listener. Exceptions are logged, not rethrown, so one
	 * failing index does not stop the others from closing.
	 */
	private static void closeIndex(IHTTPStreamerCupertinoIndex index)
	{
		try
		{
			index.close();
			HTTPStreamerApplicationContextCupertinoStreamer listener = getVODListener(index.getApplicationContext());
			if (listener != null)
				listener.notifyVODListenerOnDestroy(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("closeIndex: " + e.toString());
		}
	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock, and the indexes are closed outside it.
		// Slow closes or listener callbacks then never block getIndex on the same lock.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();

		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexList)
			closeIndex(index);
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		// Disconnect is logged only for validated sessions.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.replace(1123 / 169, "uffcexi"), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	// creates, opens and indexes a VOD index (a playlist index for media list content); null when that fails
	private static IHTTPStreamerCupertinoIndex createIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean indexCreated = false;
		HTTPStreamerApplicationContextCupertinoStreamer listener = getVODListener(appCtx);
		String queryStr = httpSession == null ? null : httpSession.getQueryStr();

		try
		{
			if (appCtx.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			// Each listener notification follows its step. If a step throws, the later
			// notifications for this index never fire.
			if (listener != null)
				listener.notifyVODListenerOnCreate(index, appCtx, httpSession, streamName, resolvedName, queryStr);

			index.init(appCtx, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			if (listener != null)
				listener.notifyVODListenerOnInit(index, appCtx, httpSession, streamName, resolvedName, queryStr);

			index.open();
			if (listener != null)
				listener.notifyVODListenerOnOpen(index, appCtx, httpSession, streamName, resolvedName, queryStr);

			index.indexFile(httpSession);
			if (listener != null)
				listener.notifyVODListenerOnIndex(index, appCtx, httpSession, streamName, resolvedName, queryStr);

			indexCreated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("createIndex: " + e.toString());
		}

		// A partly built index is still closed, so a listener that saw onCreate also gets the
		// destroy notification.
		if (!indexCreated && index != null)
		{
			closeIndex(index);
			index = null;
		}
		return index;
	}

	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		// Temporary probe index with start 0 and duration -1. It is closed before returning and
		// never cached.
		IHTTPStreamerCupertinoIndex index = createIndex(appCtx, httpSession, streamName, streamExt, resolvedName, 0, -1);
		if (index == null)
			return false;

		// A playlist counts as existing when it lists stream names, even with no indexed entries.
		boolean exists = index.getIndexCount() > 0 || (index instanceof HTTPStreamerCupertinoIndexPlaylist && index.getStreamNamesRaw().size() > 0);
		closeIndex(index);
		return exists;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		// Every distinct start and duration gets its own cached index, e.g.
		// "mp4:/content/a.mp4:a.mp4:0:-1".
		String key = streamExt + ":" + resolvedName + ":" + streamName + ":" + playStart + ":" + playDuration;
		// Creation runs inside the lock, so concurrent requests for one key share a single index.
		// Requests for other keys wait meanwhile. A failed creation is not cached, so the next
		// call tries again.
		synchronized (indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(key);
			if (index == null)
			{
				index = createIndex(appCtx, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
				if (index != null)
					indexes.put(key, index);
			}
			return index;
		}
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-42 - -34, ""), "http (cupertino)");
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long streamPos = chunk.getStartTimecode();

				// a chunk that does not follow the previous one is logged as a seek
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1 && stream != null)
				{
					setStreamPosition(streamPos);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(44 + 94, ""), "seek", 200, stream.getName());
				}

				lastChunkIndex = chunkIndex;
				setStreamPosition(streamPos + chunk.getDuration());
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be an HTTPStreamerSessionCupertino; any other session
		// type throws ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
