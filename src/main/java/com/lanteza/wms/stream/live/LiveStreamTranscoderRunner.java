package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its transcoders; shutting a transcoder down runs on the thread pool.
 */
public class LiveStreamTranscoderRunner
{
	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private List<ILiveStreamTranscoder> transcoders = new ArrayList<ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public synchronized void setLiveStreamTranscoders(Map transcoders)
	{
		this.transcoders.clear();
		for (Object transcoder : transcoders.values())
		{
			// Null entries in the map are skipped, so the list holds no nulls.
			if (transcoder != null)
				this.transcoders.add((ILiveStreamTranscoder)transcoder);
		}
	}

	/**
	 * Returns a copy, so callers run transcoders without holding this lock, and a concurrent set
	 * or shutdown does not disturb their loop.
	 */
	private synchronized List<ILiveStreamTranscoder> getTranscoders()
	{
		return new ArrayList<ILiveStreamTranscoder>(transcoders);
	}

	public void handlePacket(AMFPacket packet)
	{
		// Failures are logged per transcoder, so one failure does not keep the packet from the
		// rest.
		for (ILiveStreamTranscoder transcoder : getTranscoders())
		{
			try
			{
				transcoder.handlePacket(stream, packet);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(stream.getContextStr() + ": " + e.toString());
			}
		}
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isQueued)
	{
		// Unlike handlePacket, an exception here stops the loop and reaches the caller.
		for (ILiveStreamTranscoder transcoder : getTranscoders())
			transcoder.handleOnMetadata(stream, packet, timecode, isQueued);
	}

	public void resetTimecodes()
	{
		for (ILiveStreamTranscoder transcoder : getTranscoders())
			transcoder.resetStream(stream);
	}

	public void close()
	{
		// close leaves the list in place; only shutdown empties it.
		for (ILiveStreamTranscoder transcoder : getTranscoders())
			transcoder.close(stream);
	}

	public void shutdown()
	{
		// The snapshot is taken before clearing, so packets handled after this point reach no
		// transcoder while the old ones shut down on the thread pool.
		final List<ILiveStreamTranscoder> list = getTranscoders();
		synchronized (this)
		{
			transcoders.clear();
		}
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamTranscoder transcoder : list)
				{
					((ApplicationInstance)stream.getStreams().getAppInstance()).notifyLiveStreamTranscoderDestroy(transcoder, stream);
					transcoder.shutdown(stream);
				}
			}
		});
	}
}
