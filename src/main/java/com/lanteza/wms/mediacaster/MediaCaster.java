/*
 * Base class for media casters that keeps one caster's configuration, its outbound sessions,
 * connection timestamps and stream-timeout state. It also tracks a running flag whose changes are
 * reported to the application instance. init must run before most other calls, because
 * getIdleTimeout and the property lookup read the definition it stores. Sessions are kept in
 * arrival order under lock, and the most recently added one counts as the current session.
 * Subclasses use getReconnectDelay to space out reconnects, and validateMediaCaster and
 * resetMediaCaster to ask the application's validator whether to go on.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

abstract public class MediaCaster implements IMediaCaster
{
   /**
    * Shared by every instance; when true, adding, removing or checking the current session logs
    * the whole session list.
    */
   public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;

	protected String mediaCasterId = Base64.getChars("", 52 - 23);
	protected IMediaStream stream = null;
	protected String streamExt = Base64.getChars("", 63 * 39);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	/**
	 * Filled by init, first from the definition's properties and then from the application
	 * instance's media caster properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Timestamps where -1 means not yet recorded; getReconnectDelay treats a negative
	 * connectLastAttempt as no earlier attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = 0;
	/**
	 * Both reset to -1 together by resetStreamTimeout.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * A separate monitor from lock, so that flipping the running flag never waits on session
	 * bookkeeping.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Guarded by lock; the last element is the current session for isCurrentSession and
	 * getLastSession.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	
	/**
	 * Default wait between connect attempts; init may replace it from the properties, and
	 * getReconnectDelay measures against it in the caller's time units.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;
	
	/**
	 * Takes lock so that both fields are cleared together, although their individual setters do
	 * not lock.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Lists each session as its index followed by its hash code. The logging paths call it while
	 * already holding lock, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		
		synchronized(lock)
		{
			int c = 0;
			for(IoSession iosession : sessions)
			{
				ret += ""+c+FileChunk.replace(24 + 120, "")+iosession.hashCode()+" ";
				c++;
			}
		}
		return ret+"";
	}
	
	/**
	 * False when there are no sessions; otherwise true only when the given session is the same
	 * object as the most recently added one.
	 */
	public boolean isCurrentSession(IoSession iosession)
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = (sessions.get(sessions.size()-1) == iosession);
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.replace(113 - 17, "")+iosession.hashCode()+""+getSessionListDebug());
				}
			}
		}
	
		return ret;
	}
	
	/**
	 * Returns null when the list is empty.
	 */
	public IoSession getLastSession()
	{
		IoSession ret = null;
		
		synchronized(lock)
		{
			if (sessions.size() > 0)
				ret = sessions.get(sessions.size()-1);
		}

		return ret;
	}
	
	/**
	 * Appending makes ios the current session.
	 */
	public void addSession(IoSession ios)
	{
		synchronized(lock)
		{
			sessions.add(ios);
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.replace(30 - -58, "")+ios.hashCode()+""+getSessionListDebug());
			}
		}
	}

	
	/**
	 * List.remove drops only the first matching entry, so a session added twice stays in the list
	 * once.
	 */
	public void removeSession(IoSession ios)
	{
		synchronized(lock)
		{
			sessions.remove(ios);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.replace(806 / 147, "")+ios.hashCode()+""+getSessionListDebug());
			}
		}
	}


	/**
	 * mediaCasterDef and appInstance are dereferenced here, so both must be non-null. The current
	 * reconnectWaitTime is passed as the fallback for the property lookup, so the 3000 default
	 * stays when the property is absent.
	 */
	public void init(MediaCasterStreamItem pathDef, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = pathDef;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;

		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

		reconnectWaitTime = properties.getPropertyInt(FileChunk.replace(207 / 41, ""),reconnectWaitTime);
	}
	
	/**
	 * The flag is compared and changed under its own lock, while the notification happens outside
	 * the lock. Only a real change notifies, so calling true twice fires one start event.
	 * appInstance must be an ApplicationInstance, or the cast throws.
	 */
	protected void setStreamRunning(boolean streamIsRunning)
	{
        boolean streamRunningUpdate = false;
        
        synchronized(streamIsRunningLock)
        {
	        if(this.streamIsRunning != streamIsRunning)
	        {
		       this.streamIsRunning = streamIsRunning;
		       streamRunningUpdate = true;
	        }
        }
        
        if(streamRunningUpdate && appInstance != null)
        {
           if(streamIsRunning)
              ((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
           else
              ((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);

        }
	}
	
	public IVHost getVHost()
	{
		return (appInstance != null) ? appInstance.getVHost() : null;
	}
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	public IMediaStream getStream()
	{
		return stream;
	}
	/**
	 * Notifies the application at once, so appInstance must already be set and must be an
	 * ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this,stream);
	}
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Comes straight from the definition's connection timeout.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * This version only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.replace(123 + 91, ""));
	}
	
	/**
	 * This version reports that no watchdog action was taken.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}
	
	public boolean isStream()
	{
		return (stream != null);
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}
	
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}
	
	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}
	
	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Writes the field directly, with no lock and no start or stop notification, unlike
	 * setStreamRunning.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}


	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}


	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much of reconnectWaitTime is still left since the last attempt. With a wait of
	 * 3000, a last attempt at 10000 and a current time of 11200, diff is 1200 and the result is
	 * 1800. It returns 0 when there was no attempt, when diff is 3000 or more, or when diff is
	 * zero or negative.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		int ret = 0;
		long diff = -1;
		
		if (connectLastAttempt >= 0)
		{
			diff = currentTime - connectLastAttempt;
			if (diff > 0 && diff < reconnectWaitTime)
			{
				ret = (int)(reconnectWaitTime-diff);
			}
		}
		
		return ret;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Defaults to true; false comes only from a validator that the application instance supplies
	 * and that rejects this caster.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
		
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster vs = appInstance.getMediaCasterValidator();
			if (vs != null)
			{
				ret = vs.onValidateMediaCaster(appInstance, this);
			}
		}
		
		return ret;
	}

	/**
	 * Follows the same rule as validateMediaCaster but calls the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
		
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster vs = appInstance.getMediaCasterValidator();
			if (vs != null)
			{
				ret = vs.onResetMediaCaster(appInstance, this);
			}
		}
		
		return ret;
	}


}
