package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for live packetizers. Calls are queued and replayed in order on the vhost handler thread
 * pool. An idle check removes the packetizer once its stream stops being touched.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected WMSProperties properties = new WMSProperties();
	protected int liveStreamPacketizerId = -1;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected boolean isActive = true;

	/**
	 * Both timeouts are in milliseconds: 12000 without a touch once touches have started, and
	 * 60000 before the first touch.
	 */
	protected int streamTimeout = 12000;
	protected int streamStartupTimeout = 60000;
	protected int checkTimeoutInterval = 250;
	protected int maxEventsPerRun = 20;
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected Object timeoutLock = new Object();

	private List<PacketizerEvent> events = new ArrayList<PacketizerEvent>();
	private boolean isRunning = false;
	private Object runnerLock = new Object();

	class PacketizerEvent
	{
		int type;
		IMediaStream stream;
		AMFPacket packet;

		PacketizerEvent(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
	}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		// A null item keeps the default properties and the non-repeater setting.
		if (liveStreamPacketizerItem != null)
		{
			properties.putAll(liveStreamPacketizerItem.getProperties());
			isRepeater = liveStreamPacketizerItem.isRepeater();
		}
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addEvent(new PacketizerEvent(EVENT_PACKET, stream, packet));
	}

	public void startStream(IMediaStream stream)
	{
		addEvent(new PacketizerEvent(EVENT_STARTSTREAM, stream, null));
	}

	public void resetStream(IMediaStream stream)
	{
		addEvent(new PacketizerEvent(EVENT_RESETSTREAM, stream, null));
	}

	private void addEvent(PacketizerEvent event)
	{
		synchronized (runnerLock)
		{
			// After shutdown, new calls are dropped without notice.
			if (!isActive)
				return;
			events.add(event);
			// A runner is already queued or active and will drain this event.
			if (isRunning)
				return;
			isRunning = true;
		}
		// Submitted outside the lock. isRunning is already set, so other callers do not submit a
		// second runner.
		appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	public void run()
	{
		int count = 0;
		while (true)
		{
			PacketizerEvent event = null;
			synchronized (runnerLock)
			{
				// The empty check comes before the cap, so a run that stops at the cap always
				// leaves work to requeue.
				if (events.isEmpty())
				{
					isRunning = false;
					return;
				}
				if (count >= maxEventsPerRun)
					break;
				event = events.remove(0);
			}
			// An exception in one event is logged, and the next event still runs.
			try
			{
				switch (event.type)
				{
				case EVENT_PACKET:
					internalHandlePacket(event.stream, event.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(event.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(event.stream);
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(getContextStr() + ": " + e.toString());
			}
			count++;
		}
		// isRunning stays true here, so the resubmitted runner is the only one and callers do not
		// add another.
		appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	public void onIdle(long currentTime)
	{
		if (lastCheckTime == -1 || currentTime - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = currentTime;
			checkTimeout(currentTime);
		}
	}

	protected void checkTimeout(long timeNow)
	{
		// Repeater packetizers never time out here.
		if (isRepeater || isRepeaterEdge)
			return;

		boolean doTimeout = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = timeNow;
				else if (timeNow - lastStreamStartTime > streamStartupTimeout)
					doTimeout = true;
			}
			else if (timeNow - lastStreamUpdate > streamTimeout)
				doTimeout = true;
		}

		if (doTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	public void touch(long currentTime)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = currentTime;
		}
	}

	public void shutdown()
	{
		// Pending events are cleared and new ones refused under the same lock addEvent uses. An
		// event the runner has already taken still completes.
		synchronized (runnerLock)
		{
			events.clear();
			isActive = false;
		}
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public String getContextStr()
	{
		String ret = streamName + "/" + packetizerName;
		if (appInstance != null)
			ret = appInstance.getContextStr() + "/" + ret;
		return ret;
	}

	public boolean isActive()
	{
		synchronized (runnerLock)
		{
			return isActive;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
}
