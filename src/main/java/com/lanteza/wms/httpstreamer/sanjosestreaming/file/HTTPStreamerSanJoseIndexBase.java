/*
 * Holds the state every per-session stream index shares: the application context and instance, the
 * stream name and extension, the HTTP streamer session, the play window and the chunk sizing
 * settings. A caller first runs the seven-argument init to bind the context and session, then the
 * no-argument init to read the chunk duration target from properties; that second step depends on
 * appContext already being set. Subclasses fill in stream and call adjustStreamName to map a
 * stored name through the application's play alias resolution before building playback.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex 
{
	
	/**
	 * True until the no-argument init has read the properties once; clearing it makes later calls
	 * leave chunkDurationTarget untouched.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	/**
	 * Stays null here until a subclass assigns it; the live index creates and names one in its
	 * init.
	 */
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default kept when none of the four property lookups in init() finds a value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Exposed through getMaxSMILFileSize and setMaxSMILFileSize; holds 66560 until a setter call
	 * replaces it.
	 */
	protected long maxFileSize = 66560L;
    protected long playStart = 0L;
    protected long playDuration = -1L;
	
	/**
	 * Stays null unless a subclass assigns it; only returned by getTranscoderSession.
	 */
	protected TranscoderVODSession transcoderSession = null;

	/**
	 * Pairs a position with a text value; it holds only what its constructor is given.
	 */
	class ABSTCacheItem
	{
		int index = 0;	
		String text = null;	
		
		public ABSTCacheItem(int index, String text) 
		{
			this.index = index;	
			this.text = text;	
		}	
		
	}
	
	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * streamPrefix is accepted but not stored. appContext must be non-null because getAppInstance
	 * is called on it, and this must run before init() or adjustStreamName, which both read the
	 * fields set here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamPrefix, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;	
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;	
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}	
	
	// Resolves the play alias and returns the decoded stream name
	protected String adjustStreamName(String streamName)
	{
    	String queryStr = "";
    	final String extensionArg = Base64.getChars("", 63 * 21);
		// appInstance must be an ApplicationInstance or this cast throws. A null result skips the
		// decoding below and is returned as is, which callers such as getStreamNames use to drop
		// the entry.
		String streamNamePlayPath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);
		if (streamNamePlayPath != null)
		{
	        // Element 0 of the decoded pair is the name that is returned; the extension in element
	        // 1 is not used here.
	        String[] decoded = ModuleUtils.decodeStreamExtension(streamNamePlayPath, extensionArg);
	        streamNamePlayPath = decoded[0];
	        String decodedExt = decoded[1];
	        
        	boolean hasMarker = streamNamePlayPath.indexOf(Base64.getChars("", 5 * 51)) >= 0;
        	int markerIndex = streamNamePlayPath.indexOf("");
        	if (!hasMarker && markerIndex >= 0)
        	{
    			String resolvedPlayQueryStr = streamNamePlayPath.substring(markerIndex+1);
        		streamNamePlayPath = streamNamePlayPath.substring(0, markerIndex);
        	}
		}
		
		return streamNamePlayPath;
	}
	
    public IHTTPStreamerApplicationContext getApplicationContext()
    {
        return appContext;
    }
    
    /**
     * Reads chunkDurationTarget through four lookups, alternating server and application HTTP
     * streamer properties. Each passes the current value as its default, so the last key found
     * wins and a missing key keeps the earlier value. Example: if only the first key is set to
     * 6000, the result is 6000; if the fourth is also set to 4000, the result is 4000.
     */
    public void init()
	{
		if (init)
		{
			WMSProperties httpStreamerProps = appContext.getProperties();
			WMSProperties appHttpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.replace(4 - -63, ""), chunkDurationTarget);
			chunkDurationTarget = appHttpStreamerProps.getPropertyInt(FileChunk.replace(33 - 58, ""), chunkDurationTarget);	        				
			chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.replace(25 + 72, ""), chunkDurationTarget);
			chunkDurationTarget = appHttpStreamerProps.getPropertyInt(Base64.getChars("", 54 - 45), chunkDurationTarget);	        				
			      			
			// Clearing the flag turns repeated calls into no-ops, so properties are read once per
			// index.
			init = false;
		}
	}
	
    public IHTTPStreamerSession getHttpStreamerSession()
    {
    	return httpStreamerSession;
    }
    
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return this.maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns its argument unchanged in this base.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}

    public long getPlayStart()
    {
   		return playStart;
    }

    public void setPlayStart(long start)
    {
    	playStart = start;
    }

    public long getPlayDuration()
    {
    	return playDuration;
    }

    public void setPlayDuration(long duration)
    {
    	playDuration = duration;
    }

    public TranscoderVODSession getTranscoderSession()
    {
    	return transcoderSession;
    }
	
}
