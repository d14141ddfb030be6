package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * One HTTP streaming client session. It holds the identity and request details, the stream being
 * played, timeout state, logging counters, redirect settings and DVR playback position.
 */
public interface IHTTPStreamerSession
{
	public String getSessionId();
	public void setSessionId(String sessionId);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public IHTTPStreamerAdapter getHTTPStreamerAdapter();
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);
	public ConnectionHolder getConnectionHolder();
	/**
	 * Object to synchronise on when changing the session from more than one thread.
	 */
	public Object getLock();
	public WMSProperties getProperties();

	/**
	 * Records the time of the latest request. isTimeout compares a later time against it and the
	 * session timeout.
	 */
	public void touch(long current);
	public long getLastRequest();
	public boolean isTimeout(long current);
	public void setTimeoutSession(boolean timeoutSession);
	public int getSessionTimeout();
	public void setSessionTimeout(int sessionTimeout);
	public boolean isActive();
	public void setActive(boolean active);
	public boolean isValidated();
	public boolean isAcceptSession();
	public void shutdown();
	/**
	 * Variant of shutdown for callers that already hold the session lock.
	 */
	public void shutdownLocked();

	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public String getStreamName();
	public void setStreamName(String streamName);
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	public int getSessionType();
	public void setSessionType(int sessionType);
	public int getSessionProtocol();
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);
	public boolean isHTTPOrigin();
	public void setHTTPOrigin(boolean isHTTPOrigin);
	/**
	 * Locks the named streams to the given packetizer, repeater and stream type for this session.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr);

	public boolean checkAndSetPlayLogged();
	public void updateLoggingValues();
	public void clearLoggingValues();
	public void addIOPerformance(IOPerformanceCounter ioPerf);
	public void addIOPerformance2(IOPerformanceCounter ioPerf);
	public IOPerformanceCounter getIOPerformanceCounter();
	public ElapsedTimer getElapsedTime();
	public double getTimeRunningSeconds();
	public long getStreamPosition();
	public void setStreamPosition(long streamPosition);

	public void extractHTTPRequestInfo(IHTTPRequest req);
	public void addUserHTTPHeaders(IHTTPResponse resp);
	public String getIpAddress();
	public void setIpAddress(String ipAddress);
	public String getServerIp();
	public void setServerIp(String serverIp);
	public int getServerPort();
	public void setServerPort(int serverPort);
	public String getUri();
	public void setUri(String uri);
	public String getReferrer();
	public void setReferrer(String referrer);
	public String getQueryStr();
	public void setQueryStr(String queryStr);
	public String getUserAgent();
	public void setUserAgent(String userAgent);
	public void setCookieStr(String cookieStr);
	public String getUserQueryStr();

	public boolean isRedirectSession();
	public String getRedirectSessionURL();
	public int getRedirectSessionCode();
	public void doSessionRedirect(IHTTPResponse resp);

	/**
	 * Cache of resolved stream name parts and file info, keyed by stream name.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);
	public void putFileInfo(String key, HTTPStreamerFileInfo fileInfo);
	public boolean isValidStreamDomainStr(String streamDomainStr);
	public String validStreamDomainToString();
	public void addStreamDomainStr(String streamDomainStr);
	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public DvrSessionInfo getDvrSessionInfo();
	public void setDvrSessionInfo(DvrSessionInfo info);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
}
