/*
 * Keeps the state of one client's San Jose HTTP streaming session. Opened live and on-demand
 * indexes are kept in a map by index name; they are created lazily on first request and closed on
 * shutdown. The session also turns served chunks into stream-position updates and seek log
 * entries, and remembers which ABST ids have already been requested. Creation and destruction are
 * reported to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by synchronizing on the map itself. Failed creations are never stored, so the next
	 * request for that name tries again.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();

	/**
	 * Index of the last on-demand chunk served. -1 until the first one is logged.
	 */
	private long lastChunkIndex = -1;

	private Set<String> firstABSTRequests = new HashSet<String>();

	/**
	 * Sets the session timeout to 20,000 ms, that is 20 seconds.
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();

		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	/**
	 * The map is copied and cleared under its lock, but each index is closed after the lock is
	 * released, so a slow close does not block other lookups.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSanJoseIndex index : indexList)
			index.close();
	}

	/**
	 * Indexes close before the base shutdown. A disconnect is logged only for validated sessions,
	 * with the global log values set just for that entry.
	 */
	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.replace(1123 / 169, "uffcexi"),  "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexName)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexName);
		}
	}
	
	/**
	 * Opens a live index with start offset 0 and duration -1. On any failure it closes the partly
	 * built index, ignores errors from that close, and returns null, so callers must check for
	 * null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexName)
	{
		boolean indexCreated = false;
		IHTTPStreamerSanJoseIndex index = null;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appCtx, httpSession, streamName, streamExt, indexName, 0, -1);

			index.open();
			index.indexFile(httpSession);

			indexCreated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.getChars("", 35 + 51) + e.toString());
		}
		
		if (!indexCreated)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}

		return index;
	}

	/**
	 * The lookup and the creation run under the map lock, so concurrent requests for one name
	 * create a single index. Other lookups wait while an index is being created.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexName)
	{
		IHTTPStreamerSanJoseIndex index = null;

		synchronized (indexes)
		{
			index = indexes.get(indexName);
			if (index == null)
			{
				index = createIndexLive(appCtx, httpSession, streamName, streamExt, indexName);
				if (index != null)
					indexes.put(indexName, index);
			}
		}

		return index;
	}

	/**
	 * The on-demand counterpart of getIndexLive, using the given start offset and duration. The
	 * index is stored only after open and indexFile both succeed.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamExt, String indexName, long startOffset, long duration)
	{
		boolean indexCreated = false;
		IHTTPStreamerSanJoseIndex index = null;

		IApplicationInstance appInstance = appCtx.getAppInstance();

		synchronized (indexes)
		{
			index = indexes.get(indexName);
			if (index == null)
			{
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, httpSession, streamName, streamExt, indexName, startOffset, duration);

					index.open();
					index.indexFile(httpSession);
					indexes.put(indexName, index);

					indexCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.getChars("", 11 * 37) + e.toString());
				}

				if (!indexCreated)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-42 - -34, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * A live chunk moves the position to the chunk's end, its start plus its duration.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long streamPos = chunk.getStartTimecode();
				streamPos += chunk.getDuration();
				setStreamPosition(streamPos);
			}
		}
	}

	/**
	 * Example: after chunk 4, chunk 5 only moves the position to its end. Chunk 9 is first logged
	 * as a seek at its start, and then the position moves to its end. The first chunk of a session
	 * is never logged as a seek.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long streamPos = chunk.getStartTimecode();
				long duration = chunk.getDuration();

				// a chunk that does not follow the previous one is logged as a seek
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(streamPos);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(44 + 94, ""), "seek", 200, stream.getName());
					}
				}

				lastChunkIndex = chunkIndex;

				streamPos += duration;
				setStreamPosition(streamPos);
			}
		}
	}

	/**
	 * Returns true until addFirstABSTRequest has been called for that id.
	 */
	public boolean isFirstABSTRequest(String abstIndexId)
	{
		synchronized (firstABSTRequests)
		{
			return !firstABSTRequests.contains(abstIndexId);
		}
	}

	public void addFirstABSTRequest(String abstIndexId)
	{
		synchronized (firstABSTRequests)
		{
			firstABSTRequests.add(abstIndexId);
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires that the session passed in is a HTTPStreamerSessionSanJose; any other
		// type throws ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
