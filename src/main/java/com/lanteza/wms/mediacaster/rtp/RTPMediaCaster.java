/*
 * Pulls a live RTP stream into an application instance and republishes it. A data provider, loaded
 * by class name in init, supplies session description data, and a Reconnector on the vhost thread
 * pool fetches that data repeatedly until openRTPSession manages to create the published stream.
 * The watchdog checks whether new packets keep arriving and calls forceReset when they stop for
 * longer than streamTimeout. The inherited lock guards the session, connectRequested and the
 * attempt count, while reconnectLock guards the reconnecting and watchdogRunning flags, so each of
 * the Reconnector and the watchdog skips its work while the other's flag is set.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
    /**
     * Transport mode codes; the field defaults to UDP, and init overwrites it with the application
     * instance's setting.
     */
    public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
    public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
    public static final int RTSPTRANSPORTMODE_UDP = 2;
    public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
    
	// reconnect
	private boolean reconnecting = false;
	/**
	 * Set by doWatchdog only for the duration of doWatchdogInternal; a Reconnector sleeps again
	 * instead of attempting while it is true.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	// current state
    private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector stops looping once it is false,
	 * and onDisconnect resets only while it is true.
	 */
	private boolean connectRequested = false;
	
	/**
	 * The open session, or null when there is none; openRTPSession sets it only after the stream
	 * is recording, and closeRTPSession clears it.
	 */
	private RTPSession rtpSession = null;
	/**
	 * Created by initDataProvider from dataProviderClassName; it stays null if loading fails, and
	 * getStreamInfo then returns null.
	 */
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionDescriptionHandler = new RTPSessionDescriptionSessionHandler();

	/**
	 * Default provider class name, which a property read in init can replace.
	 */
	private String dataProviderClassName = Base64.getChars("", 117 + 63);
	/**
	 * Cleared after a failed port check so that repeated attempts do not log the same warnings
	 * again; set back after a successful reconnect.
	 */
	private boolean logPortWarnings = true;
	/**
	 * Counts Reconnector runs over the caster's life and is incremented under lock; it only feeds
	 * log messages.
	 */
	private int reconnectAttempts = 0;
	
	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	/**
	 * Given to the data provider with each request; when the provider reports a disconnect, the
	 * caster resets and reconnects unless a disconnect was requested.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset();
			}
		}
		
	}
	
    /**
     * Runs on the vhost thread pool, looping sleep then attempt until a session opens, connecting
     * is no longer wanted, the stream item turns invalid, or an exception ends it.
     */
    class Reconnector implements Runnable
    {

        private RTPMediaCaster caster=null;
        
    	public Reconnector(RTPMediaCaster caster)
    	{
            this.caster = caster;
    	}
    	
    	public void run()
    	{
			// A copy is taken under lock so that the log lines before and after the loop report
			// the same attempt number.
			int attemptCount = 0;
			synchronized(lock)
			{
				reconnectAttempts++;
				attemptCount = reconnectAttempts;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 25 * 55)+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.replace(53 - -3, "")+attemptCount);
            
            try 
            {
				int retryCount = 0;
				// Before any attempt, the old stream's timecodes are reset and the stream is
				// marked as not running.
				resetStreamTimecodes();
				setStreamRunning(false);
                while(true)                     
                { 

                	long now = System.currentTimeMillis();
	                
                	// wait at least 100 ms between attempts
	                int waitTime = Math.max(getReconnectDelay(now), 100);
	                WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(700 / 114, "")+waitTime);
	                
	                if (waitTime > 0)
	                	Thread.sleep(waitTime);

					// skip this round while the watchdog is running
					synchronized(reconnectLock)
					{
						if (watchdogRunning)
							continue;
					}
		                
                    // Validity is read outside lock and then checked together with
                    // connectRequested inside it.
                    boolean isOK = getMediaCasterStreamItem().isValid();
    				long timeStamp = System.currentTimeMillis();
                    setConnectLastAttempt(timeStamp);
                    resetStreamTimeout();
                    
                    // get a lock to reconnect
                    synchronized(lock)
                    {
                    	// stop if we have been told to shut down or the stream item is no longer valid
                        if (caster == null || !connectRequested || !isOK) 
                        {
                        	// mark reconnect as completed
        					synchronized(reconnectLock)
        					{
        						reconnecting = false;
        					}
                        	
                            break;
                        }
                        
                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);
                        
                        // attempt reconnect
                    	RTPSessionDescriptionData sdd = getStreamInfo(streamName, retryCount++);
                    	if (sdd.isValid())
                    		openRTPSession(sdd);
                    	
                        // a session was opened
                        if (rtpSession != null)
                        {
    	                    setConnectLastSuccess(timeStamp);
                        	
    						// tell the watchdog we're finished reconnecting
    						synchronized(reconnectLock)
    						{
    							reconnecting = false;
    						}
                        	
                            ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);

                            // Port warnings are enabled again for the next cycle of failures.
                            logPortWarnings = true;
                            
                            break;
                        }
                        else
                        	((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
                    }
                }
            } 
            catch (Exception e) 
            {                      
            	WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.getChars("", 61 * 9)+e.toString());
            	e.printStackTrace();

            	synchronized(reconnectLock)
            	{
            		reconnecting = false;
            	}
            }

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.replace(76 + 33, "")+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.getChars("", 100 + 113)+attemptCount);
    	}
    }
	
	public RTPMediaCaster() 
	{
		super();
		this.mediaCasterType = 3;
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.replace(50 - 46, "")+hashCode()+"");
	}

	/**
	 * super.init must run first so that getProperties and appInstance are usable; the provider is
	 * loaded and streamName stored before connect, because the first Reconnector needs both.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 821 / 178)+hashCode()+"");

		this.transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		this.streamTimeout = getProperties().getPropertyInt(Base64.getChars("", 7 - -12), this.streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(FileChunk.replace(39 - 50, ""), dataProviderClassName);
		
		initDataProvider();

		// start connecting
		this.streamName = streamName;
		connect();
	}

	/**
	 * Instantiates the class through its no-arg constructor and hands it this caster; a missing
	 * class, a wrong type or a failing constructor is logged and leaves dataProvider unchanged.
	 */
	private final void initDataProvider()
	{
		try 
		{
			Class<?> dataProviderClass = Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized (lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.getChars("", 38 + 60)+dataProviderClassName+Base64.getChars("", -46 + 77)+ex.toString());
		}		
	}

	/**
	 * Returns null when there is no provider; attemptNumber is the Reconnector's zero-based retry
	 * count.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attemptNumber)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attemptNumber, sessionDescriptionHandler, this);
		return null;
	}

	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}

	/**
	 * Runs entirely under lock: it closes any previous session, decodes the SDP into an RTPStream,
	 * checks and claims incoming ports when needed, then registers a session, creates the stream,
	 * sets up and plays each track, records, and only then stores the session and notifies the
	 * provider.
	 */
	public void openRTPSession(RTPSessionDescriptionData sdd)
	{
		synchronized(lock)
		{
			if (rtpSession != null)
			{
		        closeRTPSession();
			}
			
	        String sdp = sdd.getSessionDescriptionData();
			
	        IApplicationInstance appInstance = getAppInstance();
			
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
	        String sessionId = sessions.getNextSessionId();
	        
	        String urlStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	        RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlStr, sdp);
	        // The RTSP pull flag mirrors whether the provider negotiated the ports.
	        rtpStream.setRTSPPull(sdd.isPortsNegotiated());
	
	        boolean abort = false;
	        // Without negotiated ports the caster listens on the ports named in the SDP, so every
	        // track's ports are validated in a first pass and acquired only in a second pass,
	        // which means that one bad port leaves none acquired.
	        if(!sdd.isPortsNegotiated())
	        {
		        //allocate IN ports
	        	boolean validIPPort = true;
		        List<String> trackNames = rtpStream.getTrackNames();
		        Iterator<String> trackIt = trackNames.iterator();			        
		        while(trackIt.hasNext())
		        {
		        	String trackName = trackIt.next();
		        	RTPTrack track = rtpStream.getTrack(trackName);
		        	if (track == null)
		        		continue;
		        	
			        int rtpInPortNum = track.getRTPInPortNum();
		        	int rtcpInPortNum = track.getRTCPInPortNum();
		        	boolean rtpIPPortIsOK = true;
		        	boolean rtcpIPPortIsOK = true;
		        	// A port number of 0 or less is not checked, and the RTCP port is checked only
		        	// for tracks that use RTCP.
		        	if(rtpInPortNum > 0)
		        		rtpIPPortIsOK = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
		        	if(track.isRTCP() && rtcpInPortNum > 0)
		        		rtcpIPPortIsOK = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
		        	
		        	// check that IN port numbers are valid
		        	if(!rtpIPPortIsOK)
		        	{
		        		if(logPortWarnings)
		        			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.replace(628 / 92, "")+urlStr+Base64.getChars("", -3 - 38)+rtpInPortNum);        			
		        		validIPPort = false;
		        	}
		        	if(!rtcpIPPortIsOK)
		        	{
		        		if(logPortWarnings)
		        			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.replace(-12 - 45, "")+urlStr+Base64.getChars("", -49 - 4)+rtcpInPortNum);
		        		validIPPort = false;
		        	}
		        }		   
		        
		        if(!validIPPort)
		        {
		        	// Setting abort skips session creation entirely, and the Reconnector treats
		        	// the attempt as a failure.
		        	logPortWarnings = false; // only report once (until connect occurs)
		        	abort = true;
		        }
		        else
		        {
			        trackIt = trackNames.iterator();			        
			        while(trackIt.hasNext())
			        {
			        	String trackName = trackIt.next();
			        	RTPTrack track = rtpStream.getTrack(trackName);
			        	if (track == null)
			        		continue;
			        	
				        int rtpInPortNum = track.getRTPInPortNum();
			        	if(rtpInPortNum > 0)
			        	{
			        		// Ports are acquired as a pair keyed by the RTP port number alone.
			        		rtpContext.acquireUDPPortPair(rtpInPortNum);
			        	}
			        }		
		        	abort = false;
		        }
	        }
	        else
	        {
	        	abort = false;
	        }
	        
	        if(!abort)
	        {
		        RTPSession rtpSession = new RTPSession(sessionId);
		        sessions.addSession(rtpSession);

		        rtpStream.setMode(RTPStream.MODE_PUBLISH);
		        rtpSession.addRTSPStream(rtpStream);
		        rtpSession.setAppInstance(appInstance);
		        
		        rtpStream.setAppName(appInstance.getApplication().getName());
		        rtpStream.setAppInstanceName(appInstance.getName());
		        
		        // The result holds the name at index 0 and the extension at index 1, and both are
		        // used to name the published stream.
		        String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
		        String newStreamName = streamNameAndExt[0];
		        String newStreamExt = streamNameAndExt[1];
		        rtpStream.setStreamName(newStreamName);
		        rtpStream.setStreamNameLogging(newStreamName);
		        rtpStream.setStreamExt(newStreamExt);
		
		        rtpStream.setStreamType(mediaCasterDef.getStreamType());
		        // Packets are accepted whatever their SSRC, but their source address is checked.
		        rtpStream.setCheckSSRC(false);
		        rtpStream.setCheckIpAddr(true);
		        
		        sessions.notifySessionCreate(appInstance, rtpSession);
		
		        RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

		        rtpStream.announce(rtpRequestStatus);

		        // announce may already create the stream; createStream is the fallback, and if the
		        // stream still does not exist nothing further happens and the field stays null.
		        if (!rtpStream.streamExists())
		        	rtpStream.createStream(rtpRequestStatus);

		        if (rtpStream.streamExists())
		        {
		        	IMediaStream stream = rtpStream.getStream();
		        	setStream(stream);
		        	List<String> trackNames = rtpStream.getTrackNames();
		        	Iterator<String> it = trackNames.iterator();
		        	while(it.hasNext())
		        	{
		        		String trackName = it.next();
		        		RTPTrack track = rtpStream.getTrack(trackName);
		        		if (track == null)
		        			continue;
		        		
		        		track.setup(rtpRequestStatus, null);
		        		track.play(rtpRequestStatus, false);
		        	}
		                
		        	rtpStream.record(rtpRequestStatus);
		            
		        	rtpStream.getMetadataPacket();
	
			        // The field is assigned only after playback and recording have started,
			        // because the Reconnector reads a non-null value as success.
			        this.rtpSession = rtpSession;
	
			        onSessionStart(rtpSession);
		        }
	        }
	        
	        // Here rtpSession is the field, since the local variable of the same name is out of
	        // scope; a session id that was never stored is dropped from the registry, undoing
	        // addSession when stream creation failed.
	        if (rtpSession == null)
				sessions.removeSession(sessionId);
		}
	}
	
	/**
	 * The provider is told of the stop even when no session is open, in which case it receives
	 * null. The session's live packetizer is removed, and both missing-data markers are set back
	 * to -1 so the watchdog starts timing afresh.
	 */
	public void closeRTPSession()
	{
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 15 * 31)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
        
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);
			
			if (rtpSession != null)
			{
		        IApplicationInstance appInstance = getAppInstance();
		        RTPContext context = appInstance.getVHost().getRTPContext();
		
		        context.shutdownRTPSession(rtpSession);
		        
		        // also remove the stream's live packetizer
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
					
				setStream(null);
			}
			
			rtpSession = null;
			streamMissingTime = -1L;
			streamLastSeq = -1L;
		}
	}

	/**
	 * Only records the request and schedules a Reconnector, so it returns true before any
	 * connection exists.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			this.connectRequested = true;

			scheduleReconnect();
		}
		
		return true;
	}
	
	/**
	 * The flag is tested and set under reconnectLock, while the task is submitted outside it; a
	 * call made during a reconnect does nothing, because the running Reconnector is already
	 * attempting.
	 */
	private final void scheduleReconnect()
	{
		boolean doRestart = false;
				
		// check to see if a reconnect has been scheduled
		synchronized(reconnectLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				doRestart = true;
			}
		}
		
		if (doRestart)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Player registration has no effect for this caster.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", -48 - -47));
	}

	public void sessionClosed(IoSession session)
	{
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 389 / 108));
	}

	/**
	 * connectRequested is cleared before the session closes, so a running Reconnector breaks on
	 * its next check instead of reopening the session.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
	        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 67 + 49)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
	        
	    	this.connectRequested = false;
	
			closeRTPSession();
		}
	}

	/**
	 * Used by the provider's disconnect callback and by the watchdog; it closes the session and
	 * then queues a reconnect unless one is already pending.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
	        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 57 - 18)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.replace(101 + 54, ""));
	        
			closeRTPSession();
			
			scheduleReconnect();
		}
	}
	
	// called when the reconnect thread starts
	public void resetStreamTimecodes()
	{
		// Only streams that implement IMediaStreamTimecodeControl can be reset, other streams only
		// produce a warning, and with no stream nothing happens.
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
		    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.getChars("", -51 - 57));
			
		    	((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
		    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.getChars("", 27 + 55));
			}
		}
	}

	/**
	 * The restart argument is ignored, so shutdown always behaves like disconnect.
	 */
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.replace(36 + 50, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.replace(63 + 16, "")+streamName);
		
		disconnect();
	}
	
	/**
	 * Returns false at once while a reconnect is running. Exceptions are logged and give false,
	 * and watchdogRunning is cleared after the try block in either case.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			// make sure we don't have a reconnect thread running
			if (reconnecting)
				return false;
			
			watchdogRunning  = true;
		}
    	
		boolean result = false;
		
    	try
    	{
    		result = doWatchdogInternal();
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.replace(19 + 112, "")+ex.toString());
    	}
    	
    	synchronized(reconnectLock)
    	{
    		watchdogRunning  = false;
    	}
		
    	return result;
	}
	
	/**
	 * When the provider's doIdle returns true, timeout checking is skipped and the reason is 0.
	 * The timeout logic sets reason 1 when disabled, 6 with no session, 4 with no stream, 100 when
	 * validating and 101 with no new data; the method always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		long now = 0;
		int streamTimeoutReason = 0;
		boolean doRestart = false;
		long timeout = 0;
		
		boolean noStreamTimeout = false;

		synchronized(lock)
		{
			if (dataProvider != null)
				noStreamTimeout = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{
			doRestart = false;
			now = System.currentTimeMillis();
			
			if (noStreamTimeout)
			{
				streamTimeoutReason = 0;
			}
			else if (streamTimeout <= 0)
			{
				// timeout disabled
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					// RTP
					if (rtpSession == null)
					{
						// no session
						streamTimeoutReason = 6;
					}
					else 
					{
		        		IMediaStream stream = getStream();
						if (stream == null)
						{
							// no stream
							streamTimeoutReason = 4;
						}
						else
						{
							// validating
							streamTimeoutReason = 100;
							
							// check the stream
			                List<AMFPacket> mediaPackets = stream.getPlayPackets();
			                
			                boolean isMissingData = false;
			                // Data counts as missing when there are no play packets, or when the
			                // last packet has the same sequence number as at the previous check.
			                if (mediaPackets.size() == 0)
			                {
			                	isMissingData = true;
			                }
			                else
			                {
				                AMFPacket lastPacket = mediaPackets.get(mediaPackets.size()-1);
				                long lastPacketSeq = lastPacket.getSeq();
				                if (lastPacketSeq != streamLastSeq)
				                	streamLastSeq = lastPacketSeq;
				                else
				                	isMissingData = true;
			                }
			            
		                	if (isMissingData)
		                	{
		                		// no data
		                		streamTimeoutReason = 101;
		                		// The first check that finds data missing only records the time.
		                		// For example, if the missing period starts at 1000 with
		                		// streamTimeout 12000, a check at 13500 gives 12500, which is
		                		// greater than 12000, so a restart follows.
		                		if (streamMissingTime == -1)
		                		{
		                			streamMissingTime = now;
		                		}
		                		else if ((timeout=(now-streamMissingTime)) > streamTimeout)
		                		{
		                			doRestart = true;
		                		}
		                	}
		                	else 
		                	{
		                		// Fresh data ends the missing period and marks the stream as
		                		// running.
		                		streamMissingTime = -1L;
		                		setStreamRunning(true);
		                	}       
						}    					
					}
	
			        // if stream is missing data call restart
					if (doRestart)
					{
						// A restart happens only when the inherited resetMediaCaster allows it,
						// and forceReset re-enters lock, which this thread already holds.
						if (resetMediaCaster())
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.getChars("", 116 - 32)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.getChars("", 24 + 83)+streamTimeout+Base64.getChars("", -35 - -16)+timeout+Base64.getChars("", 27 * 39)+streamTimeoutReason);
			                setStreamRunning(false);
							setStreamTimeoutLastReset(now);
							forceReset();
						}
					}
				}
			}
			
			// The reason and time are recorded whenever validateMediaCaster passes, including when
			// timeout checking was skipped.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}
	
	/**
	 * The value from init can be replaced later through the setter.
	 */
	public int getRTPRequestTransportMode() {
		return transportMode;
	}
	
	public void setRTPRequestTransportMode(int transportMode) {
		this.transportMode = transportMode;
	}
}
