/*
 * Holds the shared state and lifecycle of one HTTP streaming session, which concrete session
 * classes build on. Request details are copied in by extractHTTPRequestInfo and later published as
 * global log values by updateLoggingValues; clearLoggingValues removes them. Idle timeout depends
 * on touch recording request times and isTimeout comparing them against sessionTimeout. Teardown
 * is split in two. shutdown releases repeater locks, logs play end, closes the stream and removes
 * it from the application's stream map. shutdownLocked marks the session inactive, calls the
 * adapter and removes the session from its application instance. The lock object guards most
 * mutable flags and maps, while the stream-name-part map and the stream-domain set are guarded by
 * their own monitors.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract, so only subclasses are created, and they reach all of the state below through
 * protected fields.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	
	/**
	 * FastDateFormat instances can be shared between threads, so getHTTPDate can use this one
	 * without locking; it formats in GMT with the default locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.getChars("", 1350 / 215),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
	
	/**
	 * Read and written only under lock, through isValidated and setValidated.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Timeout checks are off by default; while this is false, isTimeout returns false whatever the
	 * elapsed time.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared with differences between the current values passed to touch and isTimeout, so it
	 * must use the same unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays at -1 until touch is first called; isTimeout then measures idle time from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never changed afterwards.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the timeout fields, isActive, validated, isPlayLogged, userHTTPHeaders and
	 * fileInfoMap; shutdown and shutdownLocked also read stream and appInstance under it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Snapshot of the stream's cumulative counter at the last addIOPerformance call; each call
	 * adds only the growth since this snapshot.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * A separate baseline for addIOPerformance2, so two consumers can each collect their own
	 * deltas without consuming the other's.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
    /**
     * Guarded by its own monitor rather than lock.
     */
    protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
    
    protected String streamName = null;
    protected String streamExt = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected String userQueryStr = null;
    /**
     * Extra headers that addUserHTTPHeaders copies onto responses; guarded by lock.
     */
    protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
    protected String cookieStr = null;
    /**
     * Filled from the request by extractHTTPRequestInfo; accessed without any lock.
     */
    protected Map<String,String> httpHeaders = new HashMap<String,String>();
    /**
     * Records the repeater streams taken by lockRepeaterStreams, so that shutdown can release
     * them.
     */
    protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
    /**
     * Published as a log value by updateLoggingValues; only set through setStreamPosition.
     */
    protected long streamPosition = 0;
    /**
     * Its out and in byte counts are published by updateLoggingValues.
     */
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Holds full domain keys; guarded by its own monitor.
     */
    protected Set<String> streamDomainStrSet = new HashSet<String>();
    protected WMSProperties properties = new WMSProperties();
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();
    
    // Used to define playback start and duration
    protected long playStart = 0;
    protected long playDuration = -1;
    
    protected boolean redirectSession = false;
    /**
     * Used by doSessionRedirect unless it is replaced by setRedirectSessionCode or by the
     * two-argument redirectSession.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionURL = null;
    protected byte[] redirectSessionBody = null;
    protected String redirectSessionContentType = null;

	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
    // builds the domain key from the vhost name, the instance context and the given string
	public String getStreamDomainStr(IApplicationInstance appInstance,String origStreamDomainStr)
    {
		// Uses the vhost of the appInstance passed in, so a null instance or vhost throws
		// NullPointerException. addStreamDomainStrs passes the session's own appInstance field,
		// which therefore must be set first.
		String streamDomainStr = appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+origStreamDomainStr;
		return streamDomainStr;
    }
	
	/**
	 * Passes along the session's current appInstance; unlockRepeaterStreams, called from shutdown,
	 * releases the locks against that same field.
	 */
	public void lockRepeaterStreams(List<String> streamNames,String liveStreamPacketizer,String liveStreamRepeater,String streamTypeStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamTypeStr);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
    
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}

	public Object getLock()
	{
		return this.lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Written under lock so that a concurrent isTimeout sees a consistent value.
	 */
	public void touch(long current)
	{
		synchronized(lock)
		{
			this.lastRequest = current;
		}
	}

	public long getLastRequest()
	{
		return this.lastRequest;
	}
	
	/**
	 * Example with sessionTimeout 20000 and a last touch at 1000: current 21000 gives a difference
	 * of 20000, which is not greater, so false; 21001 gives true. If touch was never called, the
	 * difference is measured from the first isTimeout call.
	 */
	public boolean isTimeout(long current)
	{
		boolean timeout = false;
		
		synchronized(lock)
		{
			// Runs even while timeoutSession is false, so the no-touch grace period starts at the
			// first check, not when timeouts are enabled.
			if (firstCheck == -1)
				this.firstCheck = current;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((current - lastRequest) > sessionTimeout)
						timeout = true;
				}
				else if ((current - firstCheck) > sessionTimeout)
					timeout = true;
			}
		}
		return timeout;
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.isActive = active;
		}
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return this.isActive;
		}
	}
	
	/**
	 * Does nothing unless the calling thread is a VHostWorkerThread.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostWorkerThread = (VHostWorkerThread)thread;
			vhostWorkerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Releases the session from its adapter and application, but leaves the stream alone.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		// appInstance is read once under lock, and every later step uses that snapshot.
		synchronized(this.lock)
		{
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
			setThreadContext(appInstance);
		
		// Marked inactive before the adapter is told, so isActive already reports false during
		// teardown.
		setActive(false);
		
		// Each step has its own try block, so a failing adapter does not stop the removal from the
		// application instance.
		try
		{
			if (httpStreamerAdapter != null)
			{
				httpStreamerAdapter.shutdownSession(appInstance, this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 17 * 5));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 107 - 8));
			}
		}

	}

	/**
	 * Steps run in this order: release repeater locks, log play end once, clear the field, close
	 * the stream, remove it from the application's stream map, detach it from the session. A
	 * failure in any step is logged and the next step still runs.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		MediaStreamMap streams = null;
		IApplicationInstance appInstance = null;

		synchronized(this.lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			// The stream map is fetched only when there is an application instance; without one
			// the stream is still closed and detached but not removed from any map.
			streams = appInstance.getStreams();
			setThreadContext(appInstance);
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(16 + 20, ""));
		}
		
		try
		{
			if (stream != null)
			{
				// The play-end entry is written only if play was logged. The flag is reset
				// afterwards, so a repeated shutdown does not log twice.
				if (isPlayLogged())
				{
					// Log values are set just around the info call and cleared right after, so
					// they do not carry over into unrelated log lines.
					updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.getChars("", 18 + 96), "", 200, stream.getName());
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(55 * 13, ""));
		}
		
		// Cleared under lock before closing, so any later shutdown call takes a null snapshot and
		// skips the logging, closing and removal steps.
		synchronized(this.lock)
		{
			this.stream = null;
		}

		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(936 / 157, ""));
			}
		}
		
		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					// The log values are wrapped around removeStream so that log output produced
					// during the removal carries this session's details.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(53 * 35, ""));
				}
			}
			// Runs whether or not the stream map was available, which breaks the stream's link
			// back to this session.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(this.lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(this.lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(this.lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(this.lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	public boolean isValidated()
	{
		synchronized(this.lock)
		{
			return this.validated;
		}
	}
	
	protected void setValidated(boolean valid)
	{
		synchronized(this.lock)
		{
			this.validated = valid;
		}
	}

	/**
	 * Test-and-set under lock: only the first caller gets false and should write the play entry;
	 * every later call returns true until setPlayLogged(false) is called.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean previous = false;
		synchronized(this.lock)
		{
			previous = isPlayLogged;
			if (!previous)
				isPlayLogged = true;
		}
		return previous;
	}
	
	public boolean isPlayLogged()
	{
		synchronized(this.lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(this.lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's cumulative counter, adds the difference from the previous snapshot into
	 * ioPerf, and keeps the clone as the new baseline. Cloning keeps later stream updates from
	 * changing the baseline. When there is no stream, nothing is added and the baseline stays as
	 * it was.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;
		}
	}

	/**
	 * Same delta logic as addIOPerformance, but it keeps its own baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(totalIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
    	return httpStreamerAdapter;
    }

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
    {
    	this.httpStreamerAdapter = httpStreamerAdapter;
    }

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public int getSessionType()
	{
		return sessionType;
	}
	
	public void setSessionType(int sessionType)
    {
   	 	this.sessionType = sessionType;
    }
	
	public String getLiveStreamingPacketizer()
	{
		return this.liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Requires a session id that Integer.parseInt accepts, since otherwise NumberFormatException
	 * is thrown. It also requires a non-null appInstance with an application and a non-null vhost.
	 * Call clearLoggingValues after the logging that needs these values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(790 / 243, ""),new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -41 - -8), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 47 * 25), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 11 * 47), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 634 / 184), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 32 + 104), getVHost().getName());
		
		String streamNameFull = getUri();
		String queryString = getQueryStr();
		// The query is appended only when it is non-empty. An empty query therefore leaves the
		// full name equal to the uri, while the query keys below are still set, to "".
		if (queryString != null && queryString.length() > 0)
			streamNameFull += "" + queryString;
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		
		referrer.replace("", Base64.getChars("", 3 * 47));
		
		// serverIp and serverPort come from extractHTTPRequestInfo, so that method must have run
		// for these URLs to reflect the request.
		String serverUrl = Base64.getChars("", 53 * 41) + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(273 / 73, ""), serverUrl+streamNameFull);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -8 - -47), serverUrl+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 9 * 55), serverUrl+streamNameFull);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(1430 / 228, ""), serverUrl+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 21 * 59), streamName);
		// A null query removes the query keys instead of setting them, so no value from an earlier
		// request stays behind.
		if (queryString != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 32 - 47), queryString);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(633 / 117, ""), queryString);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(121 + 6, ""), queryString);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 954 / 191));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 5 - -3));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 116 - 31));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -37 - -56), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(4 + 62, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 72 + 91), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 57 * 11), serverPort);

		// Looked up by the current streamName; the file values are published only when putFileInfo
		// stored an entry under that exact name.
		HTTPStreamerFileInfo streamerFileInfo = getFileInfo(streamName);

		if (streamerFileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(43 * 37, ""), streamerFileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(680 / 164, ""), streamerFileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 57 + 23), new Long(streamerFileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -63 - 52), new Double(streamerFileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(39 + 37, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 21 * 53), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Divided by 1000.0 so the value is a fractional number; for example, a getTime() of 2500
		// gives 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 723 / 149), new Double(elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 388 / 103), new Long(streamPosition));
	}
	
	/**
	 * Removes the global log values published by updateLoggingValues, so they stop being attached
	 * to log lines from other work.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 1126 / 245));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(20 - -10, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 111 + 14));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 23 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -52 - -60));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 71 + 125));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(230 / 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(1280 / 207, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(9 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(1489 / 224, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 47 - 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 442 / 83));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(23 - -37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(14 - -4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 93 - 56));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 35 * 45));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(37 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(103 - 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 53 * 55));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(9 + 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(122 - 36, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(678 / 124, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 51 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 60 - 47));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(13 * 27, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Only flips the flag that isAcceptSession reports; it is not synchronized.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Fills the request-derived fields in a fixed order. The referrer comes first. The host header
	 * is then split into host and port. The URL header is decoded and split into path and query.
	 * The user agent, cookie and remote address follow, and finally all headers are copied.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(Base64.getChars("", 552 / 95)));
		String host = req.getHeader(Base64.getChars("", 1478 / 244));
		// Defaults to the port the request arrived on; it is replaced only when the host header
		// carries a parseable port.
		int port = req.getServerPort();
		
		if (host !=  null)
		{
			int index = host.indexOf("");
			if (index >= 0)
			{
				try
				{
					// A parse failure is ignored, leaving the request's server port, while the
					// host is still cut at the separator below.
					port = Integer.parseInt(host.substring(index+1));
				}
				catch (Exception ex)
				{}
				host = host.substring(0,index);
			}
		}

		setServerIp(host);
		setServerPort(port);
		
		String url = req.getHeader(FileChunk.replace(-48 - -60, ""));
		String queryString = null;
		if (url != null)
		{
			url = HTTPStreamerUtils.urlDecode(url);
			int pos = url.indexOf("");
			// Requires pos > 0, so a separator in the first position leaves the whole decoded
			// string as the uri and the query null.
			if (pos > 0)
			{
				queryString = url.substring(pos + 1);
				url = url.substring(0, pos);
			}
		}
		
		setUri(url);
		setQueryStr(queryString);
		setUserAgent(req.getHeader(FileChunk.replace(9 * 59, "")));
		setCookieStr(req.getHeader(FileChunk.replace(10 - 48, "")));
		setIpAddress(req.getRemoteAddr());
		
		// putAll overwrites headers with the same names from an earlier call and keeps any others.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Runs under lock so the map cannot change while it is iterated; each name is set once, with
	 * the latest value stored by setUserHTTPHeader.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String headerName : userHTTPHeaders.keySet())
				{
					resp.setHeader(headerName, userHTTPHeaders.get(headerName));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String name,String headerStr)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(name, headerStr);
		}
	}
	
	/**
	 * Returns a copy made under lock, so callers can iterate it without holding the lock.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> httpHeaders = null;
		synchronized(lock)
		{
			httpHeaders = new HashMap<String,String>();
			httpHeaders.putAll(userHTTPHeaders);
		}
		
		return httpHeaders;
	}

	/**
	 * Returns a copy; unlike getUserHTTPHeaders, no lock is taken.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> httpHeaders = null;
		httpHeaders = new HashMap<String,String>();
		httpHeaders.putAll(this.httpHeaders);
		return httpHeaders;
	}

	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}

	/**
	 * Lower-cases the name before the lookup, which getHTTPHeader does not do. A missing or
	 * non-integer value gives 0, as does a null name because the NullPointerException is caught;
	 * for example, "42" gives 42 and "abc" gives 0.
	 */
	public int getHTTPIntHeader(String name)
	{
		int ret = 0;
		try
		{
			String value = httpHeaders.get(name.toLowerCase());
			if (value == null)
				return 0;
			ret = Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		
		return ret;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(httpHeaders.keySet());
		return names;
	}

	/**
	 * Synchronizes on the map itself, not on lock.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName,HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName,streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return this.streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition  = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}
	
	/**
	 * The file-info map is guarded by lock; updateLoggingValues reads it through this method.
	 */
	public HTTPStreamerFileInfo getFileInfo(String key)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(key);
		}
	}

	public void putFileInfo(String key,HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(key, fileInfo);
		}
	}
	
	public boolean isFileInfo(String key)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(key);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Exact membership test. The entries added by addStreamDomainStrs are already prefixed, so
	 * callers must pass a full key as built by getStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
    {
    	synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
    }
    
	/**
	 * Copies the set under its monitor and joins outside it. The order follows HashSet iteration
	 * and is unspecified, and an empty set gives "".
	 */
	public String validStreamDomainToString()
	{
		List<String> list = new ArrayList<String>();
    	synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
    	String sessionStreams = "";
    	for(String streamDomainStr : list)
    	{
    		if (sessionStreams.length() > 0)
    			sessionStreams += "";
    		
    		sessionStreams += streamDomainStr;
    	}
		return sessionStreams;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
    {
    	synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
    }

    public void removeStreamDomainStr(String streamDomainStr)
    {
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
    }
    
	public List<String> getStreamDomainStrList()
	{
		List<String> list = new ArrayList<String>();
    	synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		return list;
	}

	/**
	 * Prefixes each entry with getStreamDomainStr, using this session's appInstance, before
	 * storing it; duplicates collapse in the set.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamDomainStr : streamDomainStrs)
			{
				streamDomainStr = getStreamDomainStr(appInstance, streamDomainStr);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	/**
	 * Stores the string as given, without the prefix that addStreamDomainStrs applies.
	 */
	public void addStreamDomainStr(String streamDomainStr)
    {
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
    }
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo info)
    {
    	this.dvrSessionInfo = info;
    }
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Keeps the current redirect code, which is 302 unless it was changed earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL,int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * Formats the current time in GMT with the shared formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.getChars("", 53 - 8);
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Sets the URL and content-type headers only when they are non-null. It then adds the user
	 * headers, the date header and the response code, and writes the body if one is set. Any
	 * exception is logged with its text, and whatever was already written to the response stays.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null)
				resp.setHeader(Base64.getChars("", 4 + 39), redirectURL);

			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				resp.setHeader(FileChunk.replace(27 - 45, ""), contentType);
	
			addUserHTTPHeaders(resp);
			resp.setHeader(Base64.getChars("", -41 - -21), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.replace(-50 - -19, "")+e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
}
