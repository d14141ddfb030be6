package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager portManager = null;
	
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		
		sessions = new RTPSessions(this.vhost);

		portManager = Server.getInstance().getUDPPortManager();
		
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.getChars("", 83 + 42)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.getChars("", 632 / 171)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, FileChunk.replace(27 + 43, "")));

		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.getChars("", -66 - -24)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, FileChunk.replace(1021 / 242, "")));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.getChars("", 57 * 3)));
	}
	
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspLocalTunnelingSessions = null;
		synchronized(rtspTunnelingSessions)
		{
			if(rtspTunnelingSessions.size() > 0)
			{
				rtspLocalTunnelingSessions = new ArrayList<RTSPTunnelingSession>();
				rtspLocalTunnelingSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		if(rtspLocalTunnelingSessions != null)
		{
			long timeNow = System.currentTimeMillis();
			
			for(RTSPTunnelingSession rtspTunnelingSession : rtspLocalTunnelingSessions)
			{
				long closeTime = rtspTunnelingSession.getCloseTime();
				if(closeTime >= 0)
				{
					if(timeNow - closeTime > 10000L)
					{
						String rtspTunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
						rtspTunnelingSession.shutdown();
						synchronized(rtspTunnelingSessions)
						{
							rtspTunnelingSessions.remove(rtspTunnelingSessionId);
						}
					}
				}
			}
		}
	}
	
	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
    	String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(FileChunk.replace(20 - 16, "") + FLVUtils.audioCodecToString(codecId), null);
    	if(packetizerClassName != null)
    		return new RTPPacketizerItem(8, codecId, packetizerClassName);
    	
		return audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(codecId), item);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
    	String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(FileChunk.replace(106 - 98, "") + FLVUtils.videoCodecToString(codecId), null);
    	if(packetizerClassName != null)
    		return new RTPPacketizerItem(9, codecId, packetizerClassName);
    	
    	return videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(codecId), item);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
    	String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(FileChunk.replace(41 * 29, "") + FLVUtils.streamCodecToString(codecId), null);
    	if(packetizerClassName != null)
    		return new RTPPacketizerItem(0, codecId, packetizerClassName);
    	
		return streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(codecId), item);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	public Object getLock()
	{
		return this.portManager.getLock();
	}
	
	/**
	 * registers socket address in the list of socket addresses known to be in use
	 * @param socketAddress SocketAddress to register
	 * @return true unless socket address is already in use
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return portManager.acquireSocketAddress(socketAddress);
	}

	/**
	 * releases socket address in the list of socket addresses known to be in use
	 * @param socketAddress SocketAddress to release
	 * @return true if socket address could be removed from list
	 */
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return portManager.releaseSocketAddress(socketAddress);
	}
	
	/**
	 * test if port is currently in use and registers port in the list of known ports in use
	 * @param port port to test
	 * @return requested port if is not in use or port which is not is use, -1 unable to find port in use
	 */
	public int acquireUDPPortPair(int port)
	{
		return portManager.acquireUDPPortPair(port);
	}

	/**
	 * expands single port into a port pair
	 * @param port port to expand
	 * @return port pair, -1, -1 unable to expand to pair
	 */
	public int[] expandToPortPair(int port)
	{
		return portManager.expandToPortPair(port);
	}

	/**
	 * finds unused port pair to return and registers the port in the list of ports known to be in use 
	 * @return port pair
	 */
	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}
	
	/**
	 * unregisters port in the list of ports known to be in use
	 * @param port port to unregister
	 */
	public void releaseUDPPortPair(int port)
	{
		portManager.releaseUDPPortPair(port);
	}

	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		
		synchronized(streams)
		{
			rtpStream = streams.remove(streamId);
		}
		
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	public String getDePacketizerName(RTPTrack track)
	{
		String foundDePacketizerName = null;
		for(String dePacketizerName : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(dePacketizerName).getInstance();
			if(dePacketizer != null && dePacketizer.canHandle(track))
			{
				foundDePacketizerName = dePacketizerName;
				break;
			}
		}
		
		return foundDePacketizerName;
	}
	
	/**
	 * returns lock object used for RTSP Tunneling
	 * @return lock object used for RTSP Tunneling
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	/**
	 * retrieves RTSPTunneling sessions
	 * @param rtspTunnelingSessionId RTSPTunneling session id
	 * @return RTSPTunneling session
	 */
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}

	/**
	 * removes RTSPTunneling sessions
	 * @param rtspTunnelingSessionId RTSPTunneling session id
	 * @return RTSPTunneling session
	 */
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}

	/**
	 * check if tunneling session exists
	 * @param rtspTunnelingSessionId RTSPTunneling session id
	 * @return true if session exists for given id
	 */
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean tunnelingSessionExists = false;
		synchronized(rtspTunnelingSessions)
		{
			tunnelingSessionExists = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return tunnelingSessionExists;
	}
	
	/**
	 * adds RTSPTunneling session
	 * @param rtspTunnelingSessionId RTSPTunneling session id
	 * @param rtspTunnelingSession RTSPTunneling session
	 */
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}

	/**
	 * shutdown RTP session
	 * @param rtpSession
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String rtpSessionId = rtpSession.getSessionId();

		try
		{
			RTPSessions rtpSessions = getSessions();
			
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
	            WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.getChars("", 106 - 4), "", 200, rtpSessionId);				
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 91 - 55) + rtpSessionId + FileChunk.replace(27 * 49, "") + e.toString()); 
        }
	}
}
