/*
 * Runs one live transcoding job for a source stream. The constructor checks licensing data. init
 * loads a transcoding template into a TranscoderStream, applies property overrides, and then
 * initializes the paired TranscoderSession. After that, handlePacket and handleOnMetadata forward
 * source data to the session while the license holder reports valid, and resetStream, close and
 * shutdown pass teardown to both objects in a fixed order. Registered
 * ILiveStreamTranscoderActionNotify listeners get callbacks at each lifecycle step and as the
 * session creates, initializes and sets up encoders; every notify method works on a snapshot of
 * the listener set and isolates each listener's exceptions.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Builds on LiveStreamTranscoderBase, which supplies the properties container read in init and the
 * getAppInstance and getStreamName accessors used by getContextStr.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both objects are created with the transcoder, but init wires them to it and the template
	 * loader fills transcoderStream, so isTemplateLoaded is false until init has found a template.
	 */
	private TranscoderSession 					transcoderSession = new TranscoderSession();
	private TranscoderStream  					transcoderStream = new TranscoderStream();
	/**
	 * Buffer counts and the sort settings below are only defaults; init replaces each with a
	 * matching property when one is present, falling back to the current value.
	 */
	private int									videoDecodingBuffers = 1;
	private int									videoEncodingBuffers =2;
	
	private int									audioDecodingBuffers = 1;
	private int									audioEncodingBuffers = 2;

	/**
	 * Has no setter, so only the property lookup in init can change it from this default.
	 */
	private long								streamNameGroupDelayStartTimeout = 5000;

	/**
	 * Packet sorting settings, stored here and exposed through getters and setters; init can
	 * override all three from properties.
	 */
	private boolean								sortPackets = true;
	private int									sortBufferSize = 750;
	private int									sortFlushInterval = 75;
	
	private String								templateName = null;
	private String								templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, registering the same listener
	 * twice keeps a single entry, and callbacks reach listeners in no fixed order.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners	= new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Default source frame rate and its upper bound; init can replace both from properties, and
	 * the setters can change them at any time.
	 */
	private double								sourceStreamFrameRate = 29.97;
	private double								sourceStreamMaxFrameRate = 80.0;

    /**
     * Gates handlePacket and handleOnMetadata: while isValid returns false, incoming data is
     * dropped without any error being raised.
     */
    private LicenseHolder						licenseHolder = new LicenseHolder();
    /**
     * Source stream captured in init; setStream can replace it afterwards.
     */
    private IMediaStream						stream=null;
    private boolean								addTranscoderInfoToOnMetadata = true;	// flag that indicates whether or not the transcoder properties will be added to the onmetadata AMF packet
	
	/**
	 * Checks licensing data before the transcoder can be used: two entries from
	 * MediaStreamBase.sinfo are combined by RTMPRequestAdapter.fS into a text that must contain
	 * two expected fragments. A missing fragment throws LicensingException, and the catch turns
	 * any other failure, such as a null entry or a failed cast, into the same exception, so
	 * construction either completes or fails with LicensingException alone.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
        try
        {
           String filedata = (String)MediaStreamBase.sinfo.get("");
           BigInteger filedata2 = (BigInteger)MediaStreamBase.sinfo.get("");
   		
           String fd = RTMPRequestAdapter.fS(filedata2.toByteArray(),filedata);        
           if (fd.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.replace(61 * 31, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
           {
           	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
           }              
           else if (fd.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.replace(-65 - 48, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
           {
           	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
           }       		
        }
        catch (Exception e)
        {
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }		
	}

	/**
	 * Convenience form that also logs a warning when the platform is not accepted.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when both platform values are known and match the accepted combination:
	 * the value in osName must equal one of two accepted values and osArch must equal a single
	 * accepted value. When the property behind osName is missing, a replacement is picked from the
	 * SystemUtils OS flags; if none of those flags is set, osName stays null and the result is
	 * false.
	 */
	public static boolean isTranscoderAvailable(boolean showWarning)
	{		
		boolean ret = false;
		
		String osArch = System.getProperty(FileChunk.replace(466 / 73, ""));
		String osName = System.getProperty(FileChunk.replace(103 - 96, ""));
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = FileChunk.replace(1148 / 211, "");
			else if (SystemUtils.IS_OS_LINUX)
				osName = FileChunk.replace(41 - 18, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.getChars("", 51 * 39);
			
		}
		
		// A null value on either side cannot be matched, so ret keeps its false default.
		if (osArch != null && osName != null)
		{
			if ((osName.equals(Base64.getChars("", 21 - 6)) || osName.equals(Base64.getChars("", 536 / 83))) &&
					osArch.equals(Base64.getChars("", 108 / 33)))
			{
				ret = true;
			}
		}
		
		// The warning embeds both values as they stand, so either may print as null.
		if (showWarning && !ret)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 1167 / 218) + osName + FileChunk.replace(-18 - -62, "") + osArch);
		
		return ret;
	}
	
	/**
	 * Callback order is part of the contract: listeners see onInitStart before the base class
	 * initializes, onInitBeforeLoadTemplate once the template directory is resolved,
	 * onInitAfterLoadTemplate when the template search ends whether or not anything was found, and
	 * onInitStop after session and stream initialization.
	 */
	@Override
	public void init(String appInstance, IMediaStream stream, String streamName, IApplicationInstance appInst, LiveStreamTranscoderItem item)
	{
		notifyInitStart(appInstance, streamName, appInst, item);
		
		super.init(appInstance, stream, streamName, appInst, item);
		
		this.stream=stream;
		
		LiveStreamTranscoderApplicationContext transcoderPropertiesContext = appInst.getTranscoderApplicationContext();
		
  	    this.templateName = transcoderPropertiesContext.getTemplateName();
		this.templateDir  = transcoderPropertiesContext.getTemplateDir();

		IVHost vhost = appInst.getVHost();
		
		// Tokens substituted into the configured template directory, so one setting can resolve to
		// different paths per virtual host, host home path, application and application instance.
		Map<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put(Base64.getChars("", -52 - 62), vhost.getName());
		tokenMap.put(Base64.getChars("", 839 / 168), vhost.getHomePath());
		tokenMap.put(Base64.getChars("", 114 + 28), appInst.getApplication().getName());
		tokenMap.put(Base64.getChars("", -26 - 32), appInst.getName());
		
		this.templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(this.templateDir, tokenMap);
		
		notifyInitBeforeLoadTemplate();

		// The template name is split into candidates that are tried in order; the first one that
		// resolves is loaded, so later entries act only as fallbacks.
		String[] fileNames = this.templateName.split("");

		for(int i=0; i<fileNames.length; i++)
		{
			String fileName = fileNames[i].trim();
			// Entries that are blank after trimming are skipped rather than resolved against the
			// bare directory.
			if (fileName.length() <= 0)
				continue;
			
			// A placeholder inside the candidate is replaced by the application instance name,
			// letting a single entry point at a per-instance file.
			fileName = fileName.replace(FileChunk.replace(442 / 102, ""), appInstance);
			
			String url = this.templateDir + "" + fileName;
			
			String fileUrl = null;

			if (fileUrl == null)
			{
				// A file present on local disk wins over the remote configuration source.
				if (new File(url).exists())
					fileUrl = com.lanteza.util.URLUtils.pathToFileURL(url);
			}		

			if (fileUrl == null)
			{
				// Only when no local file exists and a configuration URL is set is the template
				// looked up remotely, with the virtual host, application and file name passed as
				// encoded parameters. doesTemplateExist probes that URL first, so a missing remote
				// template falls through to the next candidate instead of failing the load.
				String configHttpUrl = Bootstrap.getConfigURL();
				if (configHttpUrl != null)
				{
					String appName = appInst.getApplication().getName();
					
					String reqUrl = com.lanteza.util.URLUtils.appendParamsToUrl(configHttpUrl,
							   	(FileChunk.replace(-15 - 26, "")  + 
							   			com.lanteza.util.URLUtils.encodeValue(vhost.getName()) + Base64.getChars("", 370 / 60) + 
							   			com.lanteza.util.URLUtils.encodeValue(Base64.getChars("", 19 * 39)) + FileChunk.replace(242 / 74, "") + 
							   			com.lanteza.util.URLUtils.encodeValue(appName) + Base64.getChars("", 70 + 12)  
							   			) + com.lanteza.util.URLUtils.encodeValue(fileName)); 
					
					if (TranscoderStreamUtils.doesTemplateExist(reqUrl))
					{
						fileUrl = com.lanteza.util.URLUtils.appendParamsToUrl(configHttpUrl,
								(Base64.getChars("", 332 / 64) +
										com.lanteza.util.URLUtils.encodeValue(vhost.getName()) + FileChunk.replace(32 + 57, "") + 
										com.lanteza.util.URLUtils.encodeValue(Base64.getChars("", 47 * 33)) + FileChunk.replace(4 + 54, "") + 
										com.lanteza.util.URLUtils.encodeValue(appName) + FileChunk.replace(103 - 62, "")  
							   			) + com.lanteza.util.URLUtils.encodeValue(fileName));							
					}
				}
			}
			
			// Loading stops at the first resolved template. If no candidate resolves,
			// transcoderStream stays empty and isTemplateLoaded reports false, yet init still
			// continues through the steps below.
			if (fileUrl != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(254 / 61, "") + appInst.getContextStr() + "" + appInstance + FileChunk.replace(1093 / 163, "") + fileUrl);
				TranscoderStreamUtils.loadTemplate(this, this.transcoderStream, fileUrl);
				break;
			}			
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The stream description is built only when debug logging is enabled, avoiding the
		// toString cost otherwise.
		if (logger.isDebugEnabled())
			logger.debug(Base64.getChars("", 9 * 61) + appInst.getContextStr() + "" + appInstance + FileChunk.replace(40 - -3, "") + this.transcoderStream.toString());
		
		// Each lookup falls back to the field's current value, so an absent property keeps the
		// initializer default or a value set earlier through a setter. Because these lookups run
		// after the template is loaded, a present property wins over any value set before this
		// point.
		videoDecodingBuffers = this.properties.getPropertyInt(FileChunk.replace(37 * 61, ""), videoDecodingBuffers);
		videoEncodingBuffers = this.properties.getPropertyInt(FileChunk.replace(-5 - 30, ""), videoEncodingBuffers);
		audioDecodingBuffers = this.properties.getPropertyInt(Base64.getChars("", 59 * 51), audioDecodingBuffers);
		audioEncodingBuffers = this.properties.getPropertyInt(Base64.getChars("", 880 / 159), audioEncodingBuffers);
		sortPackets = this.properties.getPropertyBoolean(FileChunk.replace(35 + 42, ""), sortPackets);
		sortBufferSize = this.properties.getPropertyInt(Base64.getChars("", 549 / 137), sortBufferSize);
		sortFlushInterval = this.properties.getPropertyInt(FileChunk.replace(13 * 57, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = this.properties.getPropertyLong(FileChunk.replace(614 / 198, ""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = this.properties.getPropertyDouble(Base64.getChars("", 487 / 102), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = this.properties.getPropertyDouble(Base64.getChars("", 926 / 235), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = this.properties.getPropertyBoolean(Base64.getChars("", 843 / 187), addTranscoderInfoToOnMetadata);
		
		// The session is initialized with the loaded stream before the stream's own init, and both
		// happen only after the overrides above have been applied.
		transcoderSession.init(this, this.transcoderStream);
		this.transcoderStream.init(this, transcoderStream);
		
		notifyInitStop();
	}
	
	/**
	 * True once the template loader has put content into transcoderStream.
	 */
	public boolean isTemplateLoaded()
	{
		return this.transcoderStream.isEmpty()?false:true;
	}
	
	/**
	 * Concatenates the virtual host name, the application instance context and the stream name
	 * into one identifying string.
	 */
	public String getContextStr() {
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName(); 
	}
	
	/**
	 * Looks up a per-codec property whose key wraps the codec name from
	 * FLVUtils.audioCodecToString, so each input codec can be given its own setting; when no such
	 * property exists, 0 is returned.
	 */
	public int getDecoderAudioImplementation(int inputAudioCodec)
	{
		int ret = 0;
		String audioImplProp = Base64.getChars("", -24 - -64) + FLVUtils.audioCodecToString(inputAudioCodec) + Base64.getChars("", 41 * 5);
		ret = this.properties.getPropertyInt(audioImplProp, ret);
		return ret;
	}

	/**
	 * Video counterpart of the audio lookup: the key embeds FLVUtils.videoCodecToString of the
	 * codec, and the default is likewise 0.
	 */
	public int getDecoderVideoImplementation(int inputVideoCodec)
	{
		int ret = 0;
		String videoImplProp = FileChunk.replace(37 * 63, "") + FLVUtils.videoCodecToString(inputVideoCodec) + Base64.getChars("", 14 + 76);
		ret = this.properties.getPropertyInt(videoImplProp, ret);
		return ret;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}

	/**
	 * Data reaches the session only while the license holder is valid; otherwise the packet is
	 * silently ignored.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		if (licenseHolder.isValid())
			transcoderSession.handlePacket(stream, dataPacket);
	}

	/**
	 * Same license gate as handlePacket; deltaTC and queued are passed to the session unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long deltaTC, boolean queued) {
		if (licenseHolder.isValid())
			transcoderSession.handleOnMetadata(stream, dataPacket, deltaTC, queued);
	}
	
	/**
	 * Listeners are told about the reset before the session resets its state for the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcoderSession.resetStream(stream);
	}
	
	/**
	 * Closes the stream side before the session side; unlike shutdown, no listener callbacks are
	 * sent.
	 */
	public void close(IMediaStream stream)
	{
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}
	
	/**
	 * Brackets both teardowns with start and stop callbacks, shutting down the stream side before
	 * the session side.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers() { 
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers) {
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers() {
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers) {
		this.videoEncodingBuffers = videoEncodingBuffers;
	}
	
	public int getAudioDecodingBuffers() {
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers) {
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers() {
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers) {
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets() {
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets) {
		this.sortPackets = sortPackets;
	}
	
	public int getSortBufferSize() {
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize) {
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval() {
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval) {
		this.sortFlushInterval = sortFlushInterval;
	}
	
    public String getTemplateName()
    {
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Synchronizing on the set keeps additions from racing with a snapshot taken in
	 * copyActionListeners.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	/**
	 * Returns whether the listener had been registered; removing an unknown listener leaves the
	 * set unchanged.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Copies the listeners while holding the lock and returns null when none are registered,
	 * letting each notify method skip its loop. Callbacks then run on the copy outside the lock,
	 * so a listener may add or remove listeners during a callback without a
	 * ConcurrentModificationException or blocking on the set.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = null;
		synchronized (actionListeners) 
		{
			if (actionListeners.size() > 0)
			{
				actionListenerList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				actionListenerList.addAll(actionListeners);
			}
		}
		
		return actionListenerList;
	}

	/**
	 * Every notify method follows this pattern: a listener that throws is logged with its
	 * exception text and the remaining listeners are still called.
	 */
	public void notifyInitStart(String appInstanceName, String streamName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderRule)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitStart(this, appInstanceName, streamName, appInstance, transcoderRule);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(103 + 79, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent as the last step of init, after session and stream initialization.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(88 - 47, "") + e.toString());
				}
			}
		}
			
	}

	/**
	 * Sent by shutdown before any teardown, while stream and session are still intact.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-66 - -24, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent by shutdown after both the stream and the session have been shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 41 - 12) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent by resetStream ahead of the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(100 + 60, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent by init after the template directory has been expanded and before any candidate file is
	 * searched.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 59 - 10) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sent by init after the template search, even when no template was loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 957 / 165) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes the new source video bitrate value to each listener unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long newVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, newVideoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(3 * 35, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Audio counterpart of the video bitrate notification, passing the value through unchanged.
	 */
	public void notifyCalculateSourceAudioBitrate(long newAudioBitrate) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, newAudioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -20 + 27) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Gives each listener the newly created session destination object.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionDestinationCreate(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(5 - 55, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Creation, init and setup notifications for video, audio and data encoders each pass the
	 * encoder object to listeners, with one notify method per stage and media type.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -13 - 40) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(29 - 15, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 11 * 61) + e.toString());
				}
			}
		}
	}

	/**
	 * Init-stage notification for a video encoder, passing the same encoder object the create
	 * notification used.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(597 / 198, "") + e.toString());
				}
			}
		}	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 164 / 34) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionDataEncodeInit(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 63 - 22) + e.toString());
				}
			}
		}
	}

	/**
	 * Setup-stage notification; the data encoder has create and init notifications but no setup
	 * one.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 39 * 5) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode dest) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, dest);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 1178 / 203) + e.toString());
				}
			}
		}
	}

	/**
	 * Passes both the encoder and its video codec details so listeners can relate the two.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode dest, MediaCodecInfoVideo codecInfo) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, dest, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-17 - 2, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode dest, MediaCodecInfoAudio codecInfo) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, dest, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 869 / 242) + e.toString());
				}
			}
		}
	}

	/**
	 * Decode-side notifications carry only codec details, since there is no destination object on
	 * the input side.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(37 * 43, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-44 - 24, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Notifies listeners when a stream name group is registered; the matching unregister
	 * notification follows the same pattern.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 52 - 27) + e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup) {
		List<ILiveStreamTranscoderActionNotify> actionListenerList = copyActionListeners();
		if (actionListenerList != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : actionListenerList)
			{
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-1 - 47, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Only init's property lookup changes this value, since no setter exists.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate() {
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate) {
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate() {
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) {
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

    /**
     * Exposes the holder whose isValid result gates packet and metadata forwarding.
     */
    public LicenseHolder getLicenseHolder()
    {
		return licenseHolder;
	}

    /**
     * Delegates to the session, which decides whether the given rendition ID is active.
     */
    public boolean isTranscoderActive(long renditionID)
    {
    	return this.transcoderSession.isSessionActive(renditionID);
    }
    
    public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Exposed for other code to read; init may also replace the default from a property.
	 */
	public boolean isAddTranscoderInfoToOnMetadata() {
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata) {
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
}
