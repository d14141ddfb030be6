package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its packetizers; a packetizer is created on the first packet.
 */
public class LiveStreamPacketizerRunner
{
	private IMediaStream stream = null;
	private Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
	}

	/**
	 * Stored values may be null or stale; getPacketizers replaces them with the current lookup and
	 * starts the replacement.
	 */
	public void setLiveStreamPacketizers(Map packetizers)
	{
		synchronized (this.packetizers)
		{
			this.packetizers.clear();
			for (Object name : packetizers.keySet())
				this.packetizers.put((String)name, (ILiveStreamPacketizer)packetizers.get(name));
		}
	}

	private List<ILiveStreamPacketizer> getPacketizers()
	{
		List<ILiveStreamPacketizer> ret = new ArrayList<ILiveStreamPacketizer>();
		synchronized (packetizers)
		{
			for (Map.Entry<String, ILiveStreamPacketizer> entry : packetizers.entrySet())
			{
				// The stream map's packetizer for this name wins over the stored one. A different
				// instance is stored and started before it gets packets, and a name with no
				// packetizer is skipped this round.
				ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), entry.getKey(), true);
				if (packetizer == null)
					continue;
				if (packetizer != entry.getValue())
				{
					entry.setValue(packetizer);
					packetizer.startStream(stream);
				}
				ret.add(packetizer);
			}
		}
		return ret;
	}

	public void handlePacket(AMFPacket packet)
	{
		// Failures are logged per packetizer, so one failing packetizer does not keep the packet
		// from the rest.
		for (ILiveStreamPacketizer packetizer : getPacketizers())
		{
			try
			{
				packetizer.handlePacket(stream, packet);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(stream.getContextStr() + ": " + e.toString());
			}
		}
	}

	public void resetTimecodes()
	{
		for (ILiveStreamPacketizer packetizer : getPacketizers())
			packetizer.resetStream(stream);
	}
}
