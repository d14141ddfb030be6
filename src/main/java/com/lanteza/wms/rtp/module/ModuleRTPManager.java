/*
 * Creates publishing RTP sessions on client request, tracks them by a client-chosen key, and tears
 * them down again on request, on client disconnect or when the application stops. setupRTPChannel
 * and teardownRTPChannel take the key and options from the request parameters. setupRTPChannel
 * then hands off to setupSession, which builds the session and stream, allocates UDP ports for
 * each track and writes the results back into the options object that is returned to the client.
 * Three maps link key, session id and client id, and every access to them is made under one lock.
 * The SAP listener thread is started and stopped by separate requests.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart; teardownSession reaches the session registry through it and setupSession
	 * passes it to decodeStreamInfo, so onAppStart must have run first.
	 */
	private IApplicationInstance appInstance = null;
	
	private RTPSAPListener sapListener = null;
	/**
	 * These three maps are kept in step: setupSession adds to all three only after a fully
	 * successful setup, and teardownSession removes the key from all three.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client, so a second setup by the same client replaces the entry and
	 * onDisconnect then tears down only the latest key.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
    /**
     * Guards the three maps; Java monitors are reentrant, so teardownSession and setupSession can
     * take it again when called from methods already holding it.
     */
    Object lock = new Object();

    public void onAppStart(IApplicationInstance appInstance)
    {
		getLogger().info(FileChunk.replace(23, ""));
		
    	this.appInstance = appInstance;
    }
    
    public void onAppStop(IApplicationInstance appInstance)
    {
    	
		getLogger().info(Base64.getChars("", 103));
    	
    	// quit closes the listener's socket, which ends its blocking receive; dropping the
    	// reference lets a later startSAPListener create a fresh thread.
    	if (sapListener != null)
    	{
    		sapListener.quit();
    	}
    	
    	sapListener = null;

    	synchronized(lock)
    	{
    		// teardownSession removes entries from the map, so iterate over a copy
    		for(String key : new ArrayList<String>(sessionIdsByKey.keySet()))
    			teardownSession(key);
    		
    		sessionIdsByKey.clear();
    	}
    }

	/**
	 * Creates at most one listener at a time; it is a daemon thread so it does not keep the JVM
	 * alive on its own.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info(FileChunk.replace(35, ""));
		}
	}
	
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
    	if (sapListener != null)
    	{
    		sapListener.quit();
    	}
    	
    	sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
    	synchronized(lock)
    	{
    		// Boxed so it matches the Integer keys stored by setupSession.
    		Integer clientId = new Integer(client.getClientId());
	    	if (keysByClientId.containsKey(clientId))
	    	{
	    		teardownSession(keysByClientId.get(clientId));
	    	}
    	}
	}

 
 	/**
 	 * Map entries are removed first, so the key is forgotten even when the session is missing or a
 	 * later step throws. The session is deleted from the registry whether or not it was found, the
 	 * destroy notification goes out only for a found session, and shutdown runs last. Exceptions
 	 * are logged and swallowed.
 	 */
 	private final void teardownSession(String key)
 	{
 		WMSLogger logger = getLogger();
		
    	synchronized(lock)
    	{
    		try
		    	{
    				 
		    		String sessionId = sessionIdsByKey.remove(key);
		    		Integer clientId = clientIdsByKey.remove(key);
		    		if (clientId !=null )
		    			keysByClientId.remove(clientId);
		    			
			    	if (sessionId == null)
			    	{
			    		logger.warn(Base64.getChars("",43)+key);
			    		return;
			    	}
		    		
					RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();

					RTPSession session = sessions.getSession(sessionId);
					if (session != null)
						sessions.notifySessionDestroy(session.getAppInstance(),session);
					sessions.removeSession(sessionId);
					
					if (session == null)
					{
						logger.warn(FileChunk.replace(66, "")+key+Base64.getChars("",93)+sessionId);
						return;
					}
					
					logger.info(Base64.getChars("",-40)+key+FileChunk.replace(-48, "")+sessionId);
	
					session.shutdown(status);
		    	}
		    	catch (Exception e)
		    	{
		    		logger.error(Base64.getChars("",533)+e.toString());
		    		e.printStackTrace();
		    	}
    	}
 	}
	
 	/**
 	 * The steps follow this order. A session id is taken and the session registered. The id is
 	 * written into params for the reply, the URL is parsed and the SDP is decoded into a
 	 * publishing stream. The stream is named and announced, each track is set up and played, the
 	 * stream is recorded, and the status goes into params. Only then are the maps updated, so a
 	 * thrown exception leaves the key unmapped.
 	 */
 	private final void setupSession(IClient client, String key, AMFDataObj params)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
		
				RTPSessions sessions = rtpContext.getSessions();
		
				String sessionId = sessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
				
				params.put(FileChunk.replace(24, ""), sessionId);
				
				String url = params.getString(Base64.getChars("",315));
		
				RTPUrl rtpUrl = new RTPUrl(url);
				String urlId = rtpUrl.getUrlId();
		
				String sdp = params.getString(Base64.getChars("",30));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, sdp);
				rtpStream.setMode(RTPStream.MODE_PUBLISH);
				session.addRTSPStream(rtpStream);
				// A host from the SDP takes precedence; the URL host is only a fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
		
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
		
				String queryStr = rtpUrl.getQueryStr();
				String streamName = rtpUrl.getStreamName();
				// Returns a pair: index 0 is the stream name and index 1 is the extension.
				String[] streamParam = ModuleUtils.decodeStreamExtension(streamName,Base64.getChars("",627));
		
				streamName = streamParam[0];
				String streamExt = streamParam[1];
		
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
		
				sessions.notifySessionCreate(client.getAppInstance(),session);
		
				RTPRequestStatus rtpStatus = new RTPRequestStatus();
		
				rtpStream.announce(rtpStatus);
		
				if(params.containsKey(FileChunk.replace(50, ""))) {
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params.getString(Base64.getChars("",-49))));
				}
		
				if(params.containsKey(FileChunk.replace(5, ""))) {
					// Keyed by track id; ids with no matching track in the decoded stream are
					// skipped.
					AMFDataMixedArray trackParams =  (AMFDataMixedArray) params.get(FileChunk.replace(5, ""));
		
					List<String> trackIds = trackParams.getKeys();
					for (String trackId : trackIds)
					{
						AMFDataObj trackParam = trackParams.getObject(trackId);
		
						RTPTrack rtpTrack = rtpStream.getTrack(trackId);
						if (rtpTrack == null)
							continue;
		
						// The stream is created once, just before the first matched track is set
						// up.
						if(!rtpStream.streamExists())
							rtpStream.createStream(rtpStatus);

						if(trackParam.containsKey(Base64.getChars("",37))) {
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackParam.getString(FileChunk.replace(2597, ""))));
						}
						
						if(trackParam.containsKey(FileChunk.replace(23, ""))) {
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackParam.getString(Base64.getChars("",137))));
						}

						// With codec info present, no UDP ports are acquired and the track's port
						// numbers are left as they were; otherwise codecInfo stays null for setup.
						String codecInfo = null;
						int rtpInPort = -1;
						if (trackParam.containsKey(FileChunk.replace(177, "")))
						{
							codecInfo = trackParam.getString(Base64.getChars("",3));
						}
						else
						{
							if (trackParam.containsKey(Base64.getChars("",12)))
								rtpInPort = trackParam.getInt(Base64.getChars("",245));
							
							// try the requested port pair first, otherwise take any free pair
							if (rtpInPort >= 0)
								rtpInPort = rtpContext.acquireUDPPortPair(rtpInPort);
		
							if (rtpInPort < 0)
								rtpInPort = rtpContext.acquireUDPPortPair();
		
							rtpTrack.setRTPInPortNum(rtpInPort);
							rtpTrack.setRTCPInPortNum(rtpInPort+1);
						}
		
						rtpTrack.setup(rtpStatus,codecInfo);
		
						rtpTrack.play(rtpStatus,false);
		
						// Reports the ports actually in use back into the track options, which are
						// part of the object returned to the client.
						trackParam.put(FileChunk.replace(867, ""), rtpTrack.getRTPInPortNum());
						trackParam.put(Base64.getChars("",5), rtpTrack.getRTCPInPortNum());
					}
				}
		
				rtpStream.record(rtpStatus);
		
				params.put(Base64.getChars("",167), rtpStatus.getResponseCode());
				params.put(Base64.getChars("",91), rtpStatus.getResponseMessage());
		
				logger.info(FileChunk.replace(1833, "")+key+FileChunk.replace(5, "")+sessionId);
	
		    	Integer clientId = new Integer(client.getClientId());
				sessionIdsByKey.put(key, sessionId);
		    	keysByClientId.put(clientId, key);
		    	clientIdsByKey.put(key, clientId);
			}
			catch (Exception e)
			{
				logger.error(FileChunk.replace(1431, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the key at argument index 3 and the options object at index 4. An existing session
	 * under the same key is torn down first, so setup replaces it. The result is sent after the
	 * lock is released, with oparams as setupSession left it, even if setup failed.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params) {

    	String key = params.getString(3);
    	AMFDataObj oparams = params.getObject(4);
    	getLogger();

    	synchronized(lock)
    	{
    		if (sessionIdsByKey.containsKey(key))
    			teardownSession(key);
    			
    		setupSession(client, key, oparams);

    	}
    	
    	sendResult(client, params, oparams);
	}

	
	/**
	 * An unknown key is ignored without any reply or log.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params) {
    	String key = params.getString(3);
    	getLogger();

    	synchronized(lock)
    	{
    		if (sessionIdsByKey.containsKey(key))
    			teardownSession(key);
    	}
    }
    
    
}
