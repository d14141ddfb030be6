/*
 * Abstract base for live-stream DVR recorders. init stores the names, merges configuration, reads
 * timeouts and limits, optionally starts recording, and registers for idle callbacks. Stream calls
 * (handlePacket, startStream, resetStream) are queued under runnerLock. run drains them on the
 * vhost handler thread pool and passes each to the subclass's internal* methods in arrival order.
 * Recording itself goes to an IDvrStreamManager found among the application's live-stream
 * packetizers. onIdle checks timeouts and removes the recorder from the stream map when the stream
 * never starts or goes quiet.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
			
	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * These are milliseconds: 300000 is five minutes without a touch after updates have begun, and
	 * 60000 is one minute to wait for the first touch.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * A value of -1 means not yet set. Until touch is called, checkTimeout measures against
	 * lastStreamStartTime and the startup timeout instead.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;	
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * events and isRunning are only touched under runnerLock. isRunning is true while a run is
	 * queued or draining, so only one runner takes events from the queue at a time.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
		
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;	
	/**
	 * Serializes the packetizer lookup in createDvrManager.
	 */
	protected Object lock = new Object();
	
	// Verifies the server license allows this feature; any failure ends in a LicensingException
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String wsc = (String)MediaStreamBase.sinfo.get("");
			String ws = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), wsc);
			String klast = (String)MediaStreamBase.sinfo.get(Base64.getChars("", -28 - 17));
			String li = "" + klast + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135));

			// Both checks look for a composed substring inside ws. A missing substring, or any
			// exception while building either one, ends in the same LicensingException from the
			// catch.
			if (ws.indexOf(li) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if (ws.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.replace(21 + 24, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Call once, before events arrive. validateConfig only logs problems, so init carries on with
	 * a bad store setup. Recording may start here before the recorder registers for idle checks.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		this.streamName = streamName;
		// A name given earlier through setRecordingName is kept. Otherwise the recording uses the
		// live stream name.
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateConfig();
		
		properties.putAll(dvrRecorderItem.getProperties());
		// Applied second, so the application's DVR properties override the item's properties with
		// the same key.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.getChars("", 45 * 31), FileChunk.replace(11 * 53, ""), getContextStr(), properties));

		// Each setting falls back to its current field value when its property is absent.
		streamTimeout = properties.getPropertyInt(Base64.getChars("", 49 * 7), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.replace(23 * 47, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.getChars("", 47 * 7), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.getChars("", 817 / 121), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.replace(33 * 37, ""), shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Looks the manager up again on every call. Returns null, after a warning, when no packetizer
	 * provides one.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		
		if (dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(25 * 39, ""), FileChunk.replace(45 - 32, ""), getContextStr()));
		
		return dvrManager;
	}

	/**
	 * Logs an error for an empty store name, for a store name missing from the vhost's store list,
	 * and for an empty storage directory. It never stops init.
	 */
	private final void validateConfig()
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		String storeName = dvrApplicationContext.getStoreName();
		
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.getChars("", -43 - -52), Base64.getChars("", -20 - 6), getContextStr()));
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.getChars("", 1167 / 222), Base64.getChars("", 64 + 46), getContextStr(),storeName));
		
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(Base64.getChars("", 72 + 98), Base64.getChars("", 28 - -26), getContextStr()));
			
	}
	
	/**
	 * Splits the application's packetizer list on a separator and trims each name, dropping blank
	 * entries. A null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> pnames = new ArrayList<String>();
		
		String packetizerNames = appInstance.getLiveStreamPacketizerList();
		
		if (packetizerNames != null)
		{
			packetizerNames = packetizerNames.replace("", "").replace("", "");
			String names[] = packetizerNames.split(FileChunk.replace(15 * 27, ""));
			
			for(int i=0;i<names.length;i++)
			{
				
				String name = names[i].trim();
				if (name.length() > 0)
					pnames.add(name);
			}
		}
		
		return pnames;
	}
	
	/**
	 * Returns quietly if init has not set the app instance and names. The field is not cleared
	 * first, so an earlier manager survives a lookup that finds nothing.
	 */
	protected void createDvrManager()
	{

		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock)
		{			
			try
			{
				MediaStreamMap msmap = appInstance.getStreams();

				LiveStreamPacketizerList lspmap = appInstance.getVHost().getLiveStreamPacketizerList();
				
				
				// Names not defined at the vhost are skipped. If several packetizers are DVR
				// managers, the last one in list order becomes this.dvrManager.
				for(String packetizerName : getPacketizerNames())
				{
					if (lspmap.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					ILiveStreamPacketizer packetizer = null;
					// This local shadows the field. Only a non-null match is copied into the field
					// below.
					IDvrStreamManager dvrManager = null;
					
					packetizer = msmap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);

					if (packetizer instanceof IDvrStreamManager)
						dvrManager = (IDvrStreamManager)packetizer;
					
					if (dvrManager == null)
						continue;
					
					this.dvrManager = dvrManager;
					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(33 * 51, ""), e);
			}
		}
			
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 40 - 31), Base64.getChars("", 1137 / 234), getContextStr()));
		
	}
	
	// Drains queued events; after maxEventsPerRun events the runner hands itself back to the thread pool
	public void run()
	{
		
		DvrRecorderEventHolder evt = null;
		int evtCount = 0;
		boolean reschedule = false;
		
		while(true)
		{
			if (evt != null)
			{
				// An unknown type is skipped but still counts toward the per-run limit.
				switch(evt.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(evt.stream, evt.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(evt.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(evt.stream);
						break;
				}
				
				evtCount++;
			}
			
			
			
			synchronized (runnerLock)
			{
	
				// Example with the default limit of 20 and 45 queued events: three runs handle 20,
				// 20 and 5 events. Exactly 20 events also reschedule once, and the next run finds
				// the queue empty and stops.
				if (evtCount >= maxEventsPerRun)
				{
					isRunning = false;
					reschedule = true;
					
					break;
				}
				else if (events.size()>0)
				{
					// remove(0) takes the oldest event, keeping FIFO order.
					evt = events.remove(0);
				}
				else
				{
					evt = null;
					
					isRunning = false;
					
					break;
				}
			}
		}
				
		if (reschedule)
		{
			synchronized (runnerLock)
			{
				// Between the two locked blocks, addRecorderEvent may already have scheduled a
				// runner. This check keeps a second one from being queued.
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}			
		}
		
		
	}
	
	
	/**
	 * Appends the event and submits this runnable only when no runner is active. Otherwise the
	 * active runner picks the event up.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder held)
	{
		synchronized (runnerLock)
		{
			events.add(held);
			
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
				
		}
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		// The timestamp is taken at enqueue time on the caller's thread, not when run handles the
		// packet.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet,System.currentTimeMillis())));
	}
		
	public IMediaStream getStream()
	{
		return stream;
	}
		
	
	public void startStream(IMediaStream stream)
	{
		// The field changes at once on the caller's thread, before the queued start event is
		// processed.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
		
	
	/**
	 * Builds a label for log lines. Any exception, such as a null recordingStreamName reaching
	 * equals, is swallowed and the partly built string is returned.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName()+""+appInstance.getName();
			
			ret +=""+streamName;
			
			// The recording name is added only when it differs from the live stream name.
			if (!recordingStreamName.equals(streamName))
				ret +=""+recordingStreamName;
		}
		catch(Exception e)
		{}
		return ret;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles timeout checks. With the default 250 ms interval, calls at 0, 100 and 260 run
	 * checks at 0 and 260 only.
	 */
	public void onIdle(long curTimeMilli)
	{
		if (lastCheckTime == -1 || (curTimeMilli-lastCheckTime)>=checkTimeoutInterval)
		{
			lastCheckTime = curTimeMilli;
			checkTimeout(curTimeMilli);
		}
	}

	/**
	 * Clears isActive, stops any recording and unregisters from idle callbacks. It does not remove
	 * the recorder from the stream map.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager!=null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long curTimeMilli)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = curTimeMilli;
		}
	}
	
	/**
	 * Example with defaults: the first check at t=1000 only records lastStreamStartTime=1000. With
	 * no touch, the check at 61001 (60001 > 60000) removes the recorder. After a touch at 5000,
	 * removal comes once more than 300000 ms have passed, after t=305000.
	 */
	protected void checkTimeout(long curTimeMilli)
	{
		boolean shutdown = false;
		
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTimeMilli;
				else
				{
					if (curTimeMilli-lastStreamStartTime>streamStartupTimeout)
						shutdown = true;
				}
				
			}
			else if (curTimeMilli-lastStreamUpdate>streamTimeout)
				shutdown = true;
		}
		
		// Logging and removal happen outside timeoutLock. The removal is keyed by stream name and
		// recorder name.
		if (shutdown)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 55 * 45), FileChunk.replace(443 / 89, ""), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	
	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;		
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}
	
	public void setRecordingName(String recordingName)
	{
		recordingStreamName = recordingName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();		
	}
	
	/**
	 * These three return true only when a manager exists and its call returned a non-null store.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();
		return dvrStreamStore != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();
		return dvrStreamStore != null;
		
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();
		return dvrStreamStore != null;
	}
	
	
	/**
	 * The internal* methods are called only from run, one event at a time in queue order.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	
	/**
	 * One queued call. packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type,IMediaStream stream,DvrAMFPacket packet)
		{
			this.type=type;
			this.stream=stream;
			this.packet=packet;
		}
		
		public DvrRecorderEventHolder(int type,IMediaStream stream)
		{
			this.type=type;
			this.stream=stream;
		}
	}

	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
	
}
