package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// Each stream is queued at most once until the next output.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> pending;
		synchronized (this)
		{
			// The list is swapped under the lock, so streams added during playback go out on the
			// next call and not this one.
			pending = streams;
			streams = new ArrayList<IMediaStream>();
		}
		int bytesWritten = 0;
		// One counters array is shared by every player in this pass. Streams without a player are
		// skipped.
		long[] counters = new long[8];
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				bytesWritten += player.play((OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counters);
		}
		return bytesWritten;
	}
}
