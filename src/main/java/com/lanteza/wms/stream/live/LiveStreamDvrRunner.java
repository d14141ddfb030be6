package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its DVR recorders; each recorder queues them on its own.
 */
public class LiveStreamDvrRunner
{
	private IMediaStream stream = null;
	private List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
	private boolean started = false;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	public synchronized void setLiveStreamDvrs(Map dvrRecorders)
	{
		recorders.clear();
		for (Object recorder : dvrRecorders.values())
		{
			// Null entries in the map are skipped, so the recorder list holds no nulls.
			if (recorder != null)
				recorders.add((ILiveStreamDvrRecorder)recorder);
		}
		// Cleared so every recorder in the new set gets startStream before its first packet.
		started = false;
	}

	public synchronized void handlePacket(AMFPacket packet)
	{
		for (ILiveStreamDvrRecorder recorder : recorders)
		{
			try
			{
				// Each recorder is started on the first packet after a set change. started is set
				// even when a start throws, so a failed start is not retried.
				if (!started)
					recorder.startStream(stream);
				recorder.handlePacket(stream, packet);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error(stream.getContextStr() + ": " + e.toString());
			}
		}
		started = true;
	}

	public synchronized void resetTimecodes()
	{
		for (ILiveStreamDvrRecorder recorder : recorders)
			recorder.resetStream(stream);
	}
}
