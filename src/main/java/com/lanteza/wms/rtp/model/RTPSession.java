/*
 * Holds the server-side state of one RTP/RTSP client session: its streams, client and request
 * details, authentication handlers, redirect settings, I/O counters and per-session packetizer
 * overrides. setAppInstance registers the session with an application instance and arms a one-shot
 * shutdown token, and shutdown consumes that token, disconnects the connection holder under the
 * vhost's application write lock, and tears down every stream. The RTSP on* methods fan each
 * request out to a snapshot of the registered action listeners. updateLoggingValues and
 * clearLoggingValues put and remove global log values built from this state, and doIdle pushes an
 * idle event into the underlying MINA session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams keyed by stream id; streamsOrder holds the same streams in insertion order, so
	 * getRTSPStream() can return the most recently added one.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	
	protected IVHost vhost = null;
	protected String userAgent = FileChunk.replace(97 + 63, "");
	protected String cookieStr = null;
	protected String ip = FileChunk.replace(5 * 21, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * One-shot shutdown token, guarded by lock: set together with appInstance in setAppInstance
	 * and nulled by the first shutdown call, so later calls do nothing.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds at construction; -1 only before the constructor runs.
	 */
	protected long timeCreated = -1L;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baseline snapshots for addIOPerformance and addIOPerformance2; each method keeps its own, so
	 * two consumers can sample deltas independently.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * -1 until setAppInstance copies the application instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Play range bounds stay -1.0 until a caller sets them.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Default status used by redirectSession(String), which changes only the flag and the URL.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.replace(-19 - -6, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only appInstanceShutdown, so that setAppInstance and concurrent shutdown calls agree
	 * on which call performs the teardown.
	 */
	protected Object lock = new Object();
	
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time and sets connection type 1 on the session's own connection holder
	 * before anything else uses it.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Attaches the stream to this session first, then indexes it. Adding a second stream with an
	 * existing id replaces the map entry, but the list keeps both, and removeRTSPStream later
	 * removes only the one the map returns.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * The list entry is removed only when the map held the id, so both collections change
	 * together.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the last stream added, or null when none exist; logging and I/O accounting treat it
	 * as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream mediaStream = null;
		if (streamsOrder.size() > 0)
		{
			mediaStream = streamsOrder.get(streamsOrder.size() - 1);
		}
		return mediaStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards the touch to every stream in the map.
	 */
	public void touch()
	{
		for(RTPStream stream : this.streams.values())
			stream.touch();
	}
	
	/**
	 * Shuts down with a fresh default RTPRequestStatus.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Only the call that finds appInstanceShutdown non-null proceeds. It swaps the token to null
	 * under lock, then works outside the lock: it disconnects the holder if connected, removes the
	 * session from the application instance, shuts down each stream, and finally unhooks the write
	 * listener. After this, getRTPWriteListener returns null.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean toShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				toShutdown = true;
			}
		}
		
		if (!toShutdown)
			return;
		
		if (isConnected())
		{
			if (appInstance != null)
			{
	            // The disconnect runs only while connected and clears the connected flag
	            // afterwards, so the connection counter sees at most one disconnect per session.
	            byte keyBytes[] = disconnectWithKey(appInstance);
	            if (keyBytes != null)
	            	verifyKey(keyBytes);
			}
			setConnected(false);
		}

		appInstance.removeRTPSession(this);
		
		for(RTPStream stream : streams.values())
		{
			// Each stream is shut down in its own try block, so an exception from one stream is
			// logged and the remaining streams are still shut down.
			try{stream.shutdown(status);}catch(Exception e){WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", -60 - 34) + e.toString());}
		}
		
		// Clears both collections together to keep the map and the ordered list matching.
		streams.clear();
		streamsOrder.clear();
		
		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		rtpWriteListener = null;
	}
	
    // Derives the key from the server info and disconnects this session's connection holder with it
    private final byte[] disconnectWithKey(IApplicationInstance appInstance)
    {
        // Copies ModuleConnect.keyBytes and XORs each byte with a byte of one sinfo entry's
        // BigInteger, taken at (i + 11) modulo that byte array's length. With a 4-byte value,
        // index 0 reads byte 3 and index 1 wraps to byte 0. Takes the vhost application write lock
        // around the disconnect, logs any exception, releases the lock in finally, and returns the
        // derived array.
        byte[] verifyBytes = null;
        verifyBytes = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, verifyBytes, 0, ModuleConnect.keyBytes.length);
        byte[] sinfo1Bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 56 + 85))).toByteArray();
        for(int i = 0; i < verifyBytes.length; i++)
            verifyBytes[i] ^= sinfo1Bytes[(i + 11) % sinfo1Bytes.length];

        WMSReadWriteLock connectionLock = appInstance.getVHost().getApplicationLock();
        connectionLock.writeLock().lock();
        try
        {
            appInstance.getConnectionCounter().disconnect(getConnectionHolder(), verifyBytes);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.replace(78 + 56, "") + e.toString());
        }
        finally
        {
        	connectionLock.writeLock().unlock();
        }
        return verifyBytes;
    }
    
    // Checks the key against the expected value and exits the process on mismatch
    private final void verifyKey(byte keyBytes[])
    {
        // Rebuilds the bytes from a fresh copy of ModuleConnect.keyBytes, XORing each one with a
        // byte of one sinfo entry at (i + 11) and of another at (i + 8), each modulo its array
        // length. It compares the result byte by byte with the passed array. The first mismatch
        // logs both bytes and ends the JVM with System.exit(1).
        byte verifyBytes[] = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, verifyBytes, 0, ModuleConnect.keyBytes.length);
        BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 35 * 11));
        BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -18 + 117));
        byte sinfo1Bytes[] = sinfo1.toByteArray();
        byte sinfo2Bytes[] = sinfo2.toByteArray();
        for(int i = 0; i < ModuleConnect.keyBytes.length; i++)
        {
            verifyBytes[i] ^= sinfo1Bytes[(i + 11) % sinfo1Bytes.length];
            verifyBytes[i] ^= sinfo2Bytes[(i + 8) % sinfo2Bytes.length];
            if(keyBytes[i] != verifyBytes[i]){
            	WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 15 - 39) + keyBytes[i] + "" + verifyBytes[i]);
                System.exit(1);
            }
        }

    }

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}
	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new instance before storing it, and resets the shutdown token
	 * to the same value under lock. Passing null clears the token, so a later shutdown does
	 * nothing; a non-null instance also copies its RTP idle frequency.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnection)
	{
		this.loggedConnect = loggedConnection;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR of the two flags; true when either an ANNOUNCE or a DESCRIBE was
		// flagged.
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Does nothing unless the latest stream exists and has a media stream. Otherwise it clones the
	 * current counter, passes the clone and the previous baseline to io.addDifference, and keeps
	 * the clone as the next baseline, so each call reports only against the snapshot from the
	 * previous call.
	 */
	public void addIOPerformance(IOPerformanceCounter io)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		
		if (stream.getStream() != null)
		{
			IOPerformanceCounter perf = getIOPerformanceCounter().clone();
			io.addDifference(perf, this.totalIOPerformanceLast);
			this.totalIOPerformanceLast=perf;
		}
	}

	/**
	 * Same sampling as addIOPerformance, but against its own baseline, so calling one method does
	 * not shift the other's deltas.
	 */
	public void addIOPerformance2(IOPerformanceCounter io)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		
		if (stream.getStream() != null)
		{
			IOPerformanceCounter perf = getIOPerformanceCounter().clone();
			io.addDifference(perf, this.totalIOPerformance2Last);
			this.totalIOPerformance2Last = perf;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
     * Needs a numeric session id, because Integer.parseInt throws NumberFormatException otherwise,
     * and a non-null appInstance and vhost. It builds the request path from the URI plus any
     * non-empty query string. When the lowercased path lacks a given marker, it prefixes the path
     * with a value built from serverIp and serverPort. It then publishes the values derived from
     * the session, stream and media reader as global log values.
     */
    public void updateLoggingValues()
    {
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -26 - 46), new Integer(Integer.parseInt(getSessionId())));
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 47 * 27), ip);
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(254 / 51, ""), "");
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(1262 / 244, ""), appInstance.getApplication().getName());
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 9 * 25), appInstance.getName());
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 835 / 246), this.getVHost().getName());
    	String fileAndQueryStr = getUri();
    	String queryStr = getQueryStr();
    	// A null or empty query string leaves the path as the bare URI.
    	if (queryStr != null && queryStr.length() > 0)
    		fileAndQueryStr = fileAndQueryStr + "" + queryStr;
    	String referrer = getReferrer();
    	if (referrer == null)
    		referrer = "";
        referrer.replace("", FileChunk.replace(594 / 181, ""));
    	String uriExternal = "";
    	// No prefix is added when fileAndQueryStr is null or already contains the marker.
    	if (fileAndQueryStr != null && fileAndQueryStr.toLowerCase().indexOf(Base64.getChars("", 9 * 23)) < 0)
    	{
    		uriExternal = FileChunk.replace(-50 - 46, "") + this.serverIp + "" + this.serverPort;
    		if (!fileAndQueryStr.startsWith(""))
    			uriExternal = "" + uriExternal;
    	}
    	String streamName = null;
    	RTPStream stream = this.getRTSPStream();
    	if (stream != null)
    		streamName = stream.getStreamNameLogging();
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 57 * 31), uriExternal + fileAndQueryStr);
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-61 - 30, ""), uriExternal + this.uri);
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(50 - -32, ""), uriExternal + fileAndQueryStr);
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 3 + 43), uriExternal + this.uri);
    	// A missing stream removes the stream-name value, so a name from an earlier update is not
    	// carried into this session's log lines.
    	if (streamName != null)
    		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 105 - 81), streamName);
    	else
    		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 229 / 33));
    	// Query values are set only when queryStr is non-null; otherwise the matching keys are
    	// removed.
    	if (queryStr != null)
    	{
	    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 111 + 46), queryStr);
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(51 + 19, ""), queryStr);
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-23 - 40, ""), queryStr);
        }
    	else
    	{
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 391 / 80));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(63 * 11, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(83 - 57, ""));
    	}
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(45 * 19, ""), this.referrer);
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(51 + 15, ""), userAgent);
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 494 / 161), serverIp);
    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 25 * 3), serverPort);
		long messagesOut = 0;
		long messagesIn = 0;
		// Byte counts are reported only when the session has a current stream; otherwise both stay
		// 0.
		if (stream != null)
		{
			messagesOut = this.getIOPerformanceCounter().getMessagesOutBytes();
			messagesIn = this.getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(71 + 18, ""), new Long(messagesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -57 - -60), new Long(messagesIn));
		// Converts elapsed milliseconds to seconds, e.g. 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -38 - -17), new Double(this.elapsedTime.getTime() / 1000.00));
		
		if (stream != null)
		{
			// File details are published only when the stream has a media reader; duration is
			// converted from milliseconds to seconds the same way.
			IMediaReader reader = stream.getMediaReader();
			if (reader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(60 + 76, ""), reader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(104 - 7, ""), reader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 33 * 61), new Long(reader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 9 - -22), new Double(reader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(63 * 25, ""), new Long(stream.getVODLastTimeTC()));
			}
		}
    }
    
    /**
     * Removes a fixed set of global log values, for use after logging with values that
     * updateLoggingValues published.
     */
    public void clearLoggingValues()
    {
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 35 * 33));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(494 / 113, ""));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 893 / 158));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 29 * 51));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(33 * 49, ""));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 41 * 35));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(714 / 183, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(40 - 36, ""));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 5 * 5));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 57 + 62));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(-25 - -58, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(31 * 57, ""));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 483 / 87));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(2 - 1, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(95 + 21, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(323 / 63, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(-49 - 63, ""));
    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(829 / 121, ""));
    	WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 10 - 9));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 53 - 45));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(31 + 81, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 118 + 57));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 114 + 19));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 84 - 34));
        WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 80 + 4));
    }
    
	public void addActionListener(IRTSPActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	
	/**
	 * Returns a copy taken under the list's monitor, or null when there are no listeners.
	 * Callbacks then run without holding the lock, so a listener may add or remove listeners while
	 * events are dispatched.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionNotifyCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionNotifyCopy = new ArrayList<IRTSPActionNotify>();
				actionNotifyCopy.addAll(actionListeners);
			}
		}
		
		return actionNotifyCopy;
	}
	
	/**
	 * Each RTSP event method copies the listener list and calls the matching callback on each
	 * listener in registration order, passing this session with the request and response.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onDescribe(this, req, resp);
	}

	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onAnnounce(this, req, resp);
	}

	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onGetParameter(this, req, resp);
	}

	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onSetParameter(this, req, resp);
	}

	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onOptions(this, req, resp);
	}
	
	public void onPause(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onPause(this, req, resp);
	}

	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onPlay(this, req, resp);
	}

	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onRecord(this, req, resp);
	}

	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onRedirect(this, req, resp);
	}

	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onSetup(this, req, resp);
	}

	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionNotifyCopy = copyActionListeners();
		if (actionNotifyCopy != null)
			for(IRTSPActionNotify listener : actionNotifyCopy)
				listener.onTeardown(this, req, resp);
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double playRangeStart)
	{
		this.rtspPlayRangeStart = playRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double playRangeStop)
	{
		this.rtspPlayRangeStop = playRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Checks this session's own audio overrides by codec id first and falls back to the RTPContext
	 * lookup when none exists. The video and stream variants below follow the same order.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int id)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(id)) : null;

		if (packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, id);
		
		return packetizerItem;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int id)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(id)) : null;

		if (packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, id);

		return packetizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int id)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(id)) : null;

		if (packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, id);
		
		return packetizerItem;
	}
	
	/**
	 * Creates the override map on first use; a later put for the same codec id replaces the
	 * earlier packetizer class.
	 */
	public void putAudioPacketizerItem(int codecId, String packetizerClass)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(codecId), new RTPPacketizerItem(8, codecId, packetizerClass));
	}
	
	/**
	 * Video overrides are stored with 9 as the item's first argument, where audio uses 8.
	 */
	public void putVideoPacketizerItem(int codecId, String packetizerClass)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(codecId), new RTPPacketizerItem(9, codecId, packetizerClass));
	}
	
	/**
	 * Stream overrides are stored with 0 as the item's first argument.
	 */
	public void putStreamPacketizerItem(int codecId, String packetizerClass)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(codecId), new RTPPacketizerItem(0, codecId, packetizerClass));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Both time accessors read the same ElapsedTimer that updateLoggingValues reports.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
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
	 * Sets the flag and the URL but keeps the current code, 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets the flag, URL and status code in one call.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * No-op without an I/O session. Otherwise it bumps MINA's BOTH_IDLE count and fires
	 * sessionIdle through the filter chain, so idle handlers run as if MINA had detected the idle
	 * time itself.
	 */
	public void doIdle()
	{
		if (this.ioSession != null)
		{
			this.ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.ioSession.getFilterChain().fireSessionIdle(this.ioSession, IdleStatus.BOTH_IDLE);
		}
	}
	
}
