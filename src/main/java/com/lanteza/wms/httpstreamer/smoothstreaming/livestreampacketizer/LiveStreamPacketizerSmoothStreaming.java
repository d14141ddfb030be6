/*
 * Turns a live stream into timed fragments for HTTP delivery and keeps a manifest describing them.
 * Incoming packets go to a SmoothStreamingPacketHandler, which calls back into the start,
 * add-packet, end and header methods for audio and video. Each finished fragment is stored in a
 * SmoothStreamingFragments list for its type, and every change rebuilds the manifest XML, cached
 * under ismcXMLLock for the getters. Each fragment step is also queued as a
 * SmoothStreamingRepeaterHolder in the audio or video repeater list, and a sequence shared by both
 * lists is kept under reapeaterItemsLock. init must run before packets arrive: it reads settings,
 * passes them to the fragment lists, sets up PlayReady encryptors when complete key info exists,
 * and binds the packet handler last.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
    
	/**
	 * Number of fragment time units per millisecond. Manifest targets given in milliseconds are
	 * multiplied by it, and durations are divided by it to get milliseconds back, so one unit is
	 * 100 nanoseconds.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;


	// XML - audio and video chunks are changing so for each type
	// keep all segments and the FragmentList
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Finished fragments for each media type. The constructor argument is the same type code that
	 * repeater items of that type carry: 9 for video, 8 for audio. Each list is emptied by its
	 * clearFragment method and trimmed in addFragment.
	 */
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
    
	// track pending fragment information by timecode
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
    /**
     * Fragments still being built, keyed by start timecode. startFragment creates an entry, the
     * add-packet method fills it, endFragment sets its duration and setFragment...Header removes
     * it. A second start with the same timecode replaces the earlier entry.
     */
    protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();

    // save parsed xml data
    protected String xmlISMC = FileChunk.replace(27 - -4, "");
    /**
     * Pieces of the last manifest built by updateISMCXML. They are written only inside one block
     * that holds ismcXMLLock, and they are read through the synchronized getters below.
     */
    protected String xmlSmoothStreamingMedia = "";
    protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
    protected String xmlSamplesVideo = "";
    protected boolean xmlIsAudio = false;
    protected String xmlStreamIndexAudio = "";
    protected String xmlQualityLevelAudio = "";
    protected String xmlSamplesAudio = "";
    protected boolean xmlIsData = false;
    protected String xmlData = "";
    protected boolean xmlIsProtection = false;
    protected String xmlProtection = "";
    /**
     * Guards the cached manifest strings. It is also handed to dataTracks and returned by
     * getManifestLock, so other code can lock the same object.
     */
    protected Object ismcXMLLock = new Object();
    
    // packet handler
    protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
    /**
     * Written into the manifest header; init can override it from a property.
     */
    protected int readAheadSize = 2;


    // encoder settings 
    protected int smoothStreamingMediaMajorVersion = 2;
    /**
     * Defaults for the settings that init reads. Durations are in milliseconds and counts are
     * numbers of fragments.
     */
    protected int smoothStreamingMediaMinorVersion = 1;
    protected int smoothBufferTargetDuration = 50*1000;
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = 4;
    protected int smoothManifestTargetDuration = 24*1000;
    protected int smoothManifestMinFragmentCount = 4;
    protected int smoothRepeaterTargetDuration = 24*1000;
    protected int smoothRepeaterMinFragmentCount = 4;
    protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;					// target 2 second audio fragments
	protected int smoothFragmentMaximumAudioDuration = 20000;				// maximum fragment duration allowed 
    
	/**
	 * Fragment ids count up from 0, separately for each media type. They tag repeater items and
	 * are compared with maxChunkLogCount to limit logging.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
    
	/**
	 * 0 means every finished fragment is logged; otherwise only fragments whose id is at most this
	 * value are logged. Example: with 10, ids 0 to 10 are logged, which is eleven lines per type.
	 */
	protected int maxChunkLogCount = 10;									// limit logging of audio/video chunks
    protected int packetSortTime = 0;
    
	protected boolean alignAudioWithVideo = false;

    // repeater lists
	
	public Object getManifestLock() {
		// Returns the lock that guards the manifest strings, so a caller can hold it across
		// several getter calls.
		return ismcXMLLock;
	}
	
    /**
     * Guards both repeater lists, repeaterSeq, and the PlayReady key and encryptor fields. The
     * constructor builds both repeater lists on this same object.
     */
    protected Object reapeaterItemsLock = new Object();
    /**
     * Counts every item added to either repeater list, so it rises on both audio and video steps.
     * getRepeaterLastSeqence reads it under the lock.
     */
    protected long repeaterSeq = 0;
    protected SmoothStreamingRepeaterList repeaterListAudio = null;
    protected SmoothStreamingRepeaterList repeaterListVideo = null;
    
    /*
     * Data Tracks
     */
    protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

    /*
     * PlayReady encryption
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * Set only by setPlayReadKeyInfo, which either creates one encryptor per media type from the
     * same key info or sets both to null.
     */
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    /**
     * The application context string followed by the stream name. It is used in log lines and
     * passed to the fragment lists.
     */
    protected String contextStr = "";
    
    /**
     * Looked up in init. Only its H264 codec id is used, by updateISMCXML after a cast to the
     * smooth streaming context type.
     */
    protected IHTTPStreamerApplicationContext appContext = null;	// used to get H264CodecId value

    /**
     * Both repeater lists share reapeaterItemsLock, so adding to either one and bumping
     * repeaterSeq happen as a single step.
     */
    public LiveStreamPacketizerSmoothStreaming() {
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
    	repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * The order of steps matters. The base init runs first, then settings are read and the
	 * fragment lists are configured, and the packet handler is bound only at the end, after all
	 * settings and encryptors are in place.
	 */
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance,LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, extension, appInstance,liveStreamPacketizerItem);

		// Fetches the application context for a fixed name; the true argument is passed through to
		// the instance.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.getChars("", 811 / 210),true);
		
        contextStr = appInstance.getContextStr() + "" + streamName;
		
	    // Settings come from the packetizer properties, and some are read again from the
	    // application instance properties. The later lookup wins, and each lookup uses the earlier
	    // value as its default.
	    WMSProperties props = getProperties();
	    WMSProperties appInstanceProps = appInstance.getProperties();
		
	    // Each read uses the current field value as its default, so a missing property keeps the
	    // value from the field declaration.
	    readAheadSize = props.getPropertyInt(Base64.getChars("", 61 * 31), readAheadSize); 

	    smoothBufferTargetDuration = props.getPropertyInt(Base64.getChars("", 21 * 3), smoothBufferTargetDuration); 
	    smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.getChars("", 37 * 27), smoothMinimumVideoFragmentDuration); 
	    
	    smoothManifestTargetDuration = props.getPropertyInt(Base64.getChars("", 12 + 83), smoothManifestTargetDuration); 
	    smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.replace(7 * 27, ""), smoothRepeaterTargetDuration); 

	    smoothBufferMinFragmentCount = props.getPropertyInt(Base64.getChars("", 5 * 21), smoothBufferMinFragmentCount); 
	    smoothManifestMinFragmentCount = props.getPropertyInt(Base64.getChars("", -40 - 15), smoothManifestMinFragmentCount); 
	    smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.getChars("", 89 + 93), smoothRepeaterMinFragmentCount); 
	
	    smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.replace(119 + 122, ""), smoothPlayReadyH264ClearSize); 

	    smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.replace(697 / 159, ""), smoothFragmentTargetAudioDuration); 
	    smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.replace(1052 / 206, ""), smoothFragmentMaximumAudioDuration); 
	    alignAudioWithVideo = props.getPropertyBoolean(Base64.getChars("", 822 / 164), alignAudioWithVideo); 
	    
	    maxChunkLogCount = props.getPropertyInt(FileChunk.replace(76 - 47, ""), maxChunkLogCount); 
	    // The same field is read under two keys in turn, so a value under the second key overrides
	    // the first.
	    maxChunkLogCount = props.getPropertyInt(FileChunk.replace(-36 - 54, ""), maxChunkLogCount); 
	    packetSortTime = props.getPropertyInt(FileChunk.replace(-20 - -30, ""), packetSortTime); 
	    packetSortTime = props.getPropertyInt(FileChunk.replace(929 / 174, ""), packetSortTime); 

	    enableDataEvents = props.getPropertyBoolean(FileChunk.replace(83 - 32, "") , enableDataEvents);    
	    // The application instance value overrides the packetizer value read just above.
	    enableDataEvents = appInstanceProps.getPropertyBoolean(FileChunk.replace(12 + 10, "") , enableDataEvents);    

	    dataEventFrequency = props.getPropertyInt(Base64.getChars("", 6 - -6) , dataEventFrequency);    
	    dataEventFrequency = appInstanceProps.getPropertyInt(FileChunk.replace(1084 / 160, "") , dataEventFrequency);    

	    // The lists receive these values only here. Changing the fields later does not call these
	    // setters again.
	    videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
	    videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
	    videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
	    videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
	    videoFragments.setContextStr(contextStr);

	    audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
	    audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
	    audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
	    audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
	    audioFragments.setContextStr(contextStr);

	    // dataFragments is declared lower in the class, but field initializers run before init, so
	    // it already exists here.
	    dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
	    dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
	    dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
	    dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
	    dataFragments.setContextStr(contextStr);
	    
		// Manifest version numbers, read from packetizer properties and then from application
		// instance properties. Both go into the manifest header.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.getChars("", 90 - 68), smoothStreamingMediaMajorVersion);  
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.replace(3 + 20, ""), smoothStreamingMediaMinorVersion);  

		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(Base64.getChars("", -47 - 38), smoothStreamingMediaMajorVersion);  
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(Base64.getChars("", -64 - 54), smoothStreamingMediaMinorVersion);  

	
		// hide stream ids behind a random prefix
		boolean hideStreamIds = false;
		// Hiding is resolved in two stages. First a default is read from two keys; then a specific
		// setting is read from two more keys and falls back to that default. At each stage the
		// application instance value wins.
		boolean defaultHidden = props.getPropertyBoolean(FileChunk.replace(16 - 34, ""), hideStreamIds);
		defaultHidden = appInstanceProps.getPropertyBoolean(Base64.getChars("", 9 * 9), defaultHidden);
		hideStreamIds = props.getPropertyBoolean(Base64.getChars("", 39 + 41), defaultHidden);
		hideStreamIds = appInstanceProps.getPropertyBoolean(FileChunk.replace(18 - -39, ""), hideStreamIds);
		// When hiding is on, streamIdPrefix becomes a fixed string plus 8 random characters. It is
		// inserted into the stream URLs written by updateISMCXML and appendDataTrackManifest;
		// otherwise it stays empty.
		if (hideStreamIds)
			streamIdPrefix = FileChunk.replace(37 * 35, "")+HTTPStreamerUtils.getRandomString(8)+"";
		
        // This local shadows the field. The field is set only through setPlayReadKeyInfo below.
        PlayReadyKeyInfo playReadyKeyInfo = null;
        
        // get PlayReady key info
        playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        // Missing key info is replaced by an empty object so the module hook can fill it in. If
        // the hook leaves it incomplete, it is dropped and no encryption is set up.
        if (playReadyKeyInfo == null)
        	playReadyKeyInfo = new PlayReadyKeyInfo();
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName,playReadyKeyInfo);
        if (!playReadyKeyInfo.isComplete())
        	playReadyKeyInfo = null;

        // setup PlayReady encryption
        if (playReadyKeyInfo != null)
        {
        	setPlayReadKeyInfo(playReadyKeyInfo);
        }
        
        // init packet handler
        packetHandler.init(this);

	}

	/**
	 * Swaps the key info and both encryptors together under reapeaterItemsLock, so code holding
	 * that lock never sees key info paired with encryptors from another key. Passing null removes
	 * encryption. The manifest protection section reflects the change only after the next
	 * updateISMCXML run.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
        synchronized(reapeaterItemsLock)
        {
        	this.playReadyKeyInfo = playReadyKeyInfo;
        	if (playReadyKeyInfo != null)
        	{
        		playReadyEncryptorAudio = new PlayReadyEncryptor();
        		playReadyEncryptorAudio.init(playReadyKeyInfo);
        		
        		playReadyEncryptorVideo = new PlayReadyEncryptor();
        		playReadyEncryptorVideo.init(playReadyKeyInfo);
        	}
        	else
        	{
        		playReadyEncryptorAudio = null;
        		playReadyEncryptorVideo = null;
        	}
        }
        // Logs outside the lock, using the argument rather than the field.
        if (playReadyKeyInfo != null)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.replace(11 + 87, "") 
			+ contextStr+Base64.getChars("", 236 / 37)+ PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())
			+ Base64.getChars("", -14 - -20)+ playReadyKeyInfo.getKeyIdAsString());
        }
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
        synchronized(reapeaterItemsLock)
        {
        	return playReadyKeyInfo;
        }
	}

	/**
	 * Forwards to the current packet handler; internalResetStream can replace that handler.
	 */
	public void internalStartStream(IMediaStream stream) {
		packetHandler.startStream(stream);
	}
	
	/**
	 * A reset discards the handler and its state, then clears audio and video fragments. Each
	 * clear also rebuilds the manifest and queues a clear item in its repeater list. Data
	 * fragments and the fragment id counters are kept.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.replace(50 - -33, "")+ stream.getContextStr()+"");
		
		packetHandler= new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	/**
	 * Records the packet time with touch before the handler processes the packet, using the same
	 * timestamp for both.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		long curTime = System.currentTimeMillis();
		touch(curTime);
		packetHandler.handlePacket(curTime, stream, packet);
	}


	/**
	 * These sequence getters and item fetchers delegate to the per-type repeater lists.
	 * getRepeaterLastSeqence, by contrast, reads the counter shared by both types.
	 */
	public long getRepeaterAudioLastSeqence() {
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	/**
	 * Fills repeaterItems from the audio list, with itemsSeq as the starting sequence; the list
	 * decides how itemsSeq is compared.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long itemsSeq) {
		repeaterListAudio.getRepeaterItems(repeaterItems, itemsSeq);		
	}
	
	public long getRepeaterVideoLastSeqence() {
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Returns the count of all items added to both repeater lists. The -1 is only the local's
	 * starting value and is always overwritten.
	 */
	public long getRepeaterLastSeqence() {
		long repeaterSeq = -1;
        synchronized(reapeaterItemsLock)
        {
        	repeaterSeq = this.repeaterSeq;
        }
        return repeaterSeq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long itemsSeq) {
		repeaterListVideo.getRepeaterItems(repeaterItems, itemsSeq);		
	}


	/**
	 * Adding the item, bumping the shared sequence and trimming all happen under one lock hold.
	 * Only endFragment passes trim as true, so the list is trimmed once per finished fragment,
	 * relative to the last fragment start across audio and video.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
        synchronized(reapeaterItemsLock)
        {
        	repeaterListAudio.addRepeaterItem(holder);
        	repeaterSeq++;
        	if (trim) {
        		repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentTimecode());
        	}
        }
	}

	/**
	 * Same as addAudioRepeaterItem but for the video list; both bump the single shared
	 * repeaterSeq.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
        synchronized(reapeaterItemsLock)
        {
        	repeaterListVideo.addRepeaterItem(holder);
        	repeaterSeq++;
        	if (trim) {
        		repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentTimecode());
        	}
        }
	}

	
	/**
	 * add the completed fragment 
	 * add the complete movie fragment header to the fragmentList
	 * update the ISMC xml
	 *	
	 * @param fragments - the fragment list
	 * @param pendingFragment - the pending fragment 
	 * @param header - the fragment movie header 
 	 * @param lastFragmentTimecode - used to trim fragment based on repeater
	 */
	private final void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long lastFragmentTimecode)
	{
		// The stop timecode is start plus duration. Example: a start of 20,000,000 and a duration
		// of 20,000,000 give a stop of 40,000,000.
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
		
		// The header goes first, followed by each frame's fragments in the order they were added.
		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(header.getHeaderData());
		for(IMP4MediaPacket p : pendingFragment.frames)
			fragmentList.addPacketFragments(p.getFragmentList());
		
		// The fragment is stored under its start timecode.
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		// Trimming uses the timecode the caller computed before this fragment was added.
		fragments.trim(lastFragmentTimecode);

		// The manifest is rebuilt for every fragment added, whether audio, video or data.
		updateISMCXML();
	}
	
	/**
	 * Drops all pending and finished audio fragments and rebuilds the manifest. It then queues
	 * repeater type 5, with no fragment id or timecodes, so repeater readers also see the clear.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		addAudioRepeaterItem(repeaterItem, false);

	}

	/**
	 * Opens a pending fragment with the next audio id and queues repeater type 1 with its start
	 * time. The id increments even if the timecode is already in use; in that case the older
	 * pending entry is replaced.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTimecode);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		// A null packet is ignored, with no log line and no repeater item.
		if (mediaPacket == null)
			return;
		
		// A packet whose timecode has no open fragment, such as one already closed by
		// setFragmentAudioHeader, is only logged as a warning.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		
		if (pendingFragment != null) 
		{
			// Each packet is both kept in the pending fragment and queued as repeater type 2, so
			// repeater readers get the media before the fragment is complete.
			pendingFragment.frames.add(mediaPacket);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(2);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setMediaPacket(mediaPacket);
			addAudioRepeaterItem(repeaterItem, false);

		}
		else 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 29 * 13)+getContextStr()+FileChunk.replace(61 - 58, "")+startTimecode);
		}
	}

	/**
	 * Picks the earlier of the latest audio and latest video fragment starts, ignoring a type
	 * whose value is not positive. Examples: audio 500 and video 300 give 300; audio 0 and video
	 * 300 give 300; both 0 give -1.
	 */
	private final long getLastFragmentTimecode() {
		long audioLastTimecode = audioFragments.getLastStartTimecode();
		long videoLastTimecode = videoFragments.getLastStartTimecode();
		long lastFragmentTimecode = -1;
		if (audioLastTimecode > 0 && videoLastTimecode > 0) {
			lastFragmentTimecode = Math.min(audioLastTimecode, videoLastTimecode);
		}
		else if (audioLastTimecode > 0) {
			lastFragmentTimecode = audioLastTimecode;
		}
		else if (videoLastTimecode > 0) {
			lastFragmentTimecode = videoLastTimecode;
		}
		return lastFragmentTimecode;
	}

	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		// Removing the entry closes the fragment, so later packets or end calls for this timecode
		// are only logged as warnings. The duration used is whatever endFragmentAudio stored in
		// the pending fragment.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		
		if (pendingFragment != null) {
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
	
			// The trim reference is computed before this fragment is added, so it does not count
			// this fragment.
			addFragment(audioFragments, pendingFragment, fragmentHeader, getLastFragmentTimecode());
		
			// Queued as repeater type 3, carrying the header and audio media info. By this point
			// the fragment is already in audioFragments and in the manifest.
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterItem, false);

			// The logged duration is divided by 10000, which turns fragment time units into
			// milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 15 * 37)+getContextStr()+FileChunk.replace(44 + 122, "")+pendingFragment.fragmentId+Base64.getChars("", 57 - 38)+pendingFragment.frames.size()+Base64.getChars("", 35 * 49)+pendingFragment.duration/10000L);
			}
		}
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * endTimecode; a negative gap is replaced by the previous non-negative gap. Example: frames at
	 * 0, 10, 5 and 15 with end 20 give gaps 10, 10 (for -5), 10 and 5, a total of 35. With no
	 * frames it returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode) {

		// walk through all packets and calculate duration
		//  if duration is < 0, use previous duration (to handle timestamp reverse)
		long previousTimecode = -1;
		// Stays 0 until a non-negative gap is seen, so a negative first gap adds nothing.
		long previousDuration = 0;
		long duration = 0;
		for (Iterator<IMP4MediaPacket> it = pendingFragment.frames.iterator(); it.hasNext(); ) {
			IMP4MediaPacket mediaPacket = it.next();
			long timecode = mediaPacket.getTimecode();
			if (previousTimecode >= 0) {
				long fragmentDuration = timecode-previousTimecode;
				if (fragmentDuration < 0)
					fragmentDuration = previousDuration;
				else
					previousDuration = fragmentDuration;
				duration += fragmentDuration;
			}
			previousTimecode = timecode;
		}
		// Runs only when there was at least one frame.
		if (previousTimecode >= 0) {
			long fragmentDuration = endTimecode-previousTimecode;
			if (fragmentDuration < 0)
				fragmentDuration = previousDuration;
			duration += fragmentDuration;
		}

		return duration;
	}

	public void endFragmentAudio(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		
		if (pendingFragment != null) {
			// The plain difference is used unless it is negative, which happens when the end
			// timecode is earlier than the start. Only then are the frames walked.
			pendingFragment.duration = endTimecode - startTimecode;

			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTimecode);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(endTimecode);
			// Queued as repeater type 4 with trim set to true, so this is the point where the
			// audio repeater list is trimmed.
			addAudioRepeaterItem(repeaterItem, true);
		}
		else 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 33 * 11)+getContextStr()+Base64.getChars("", 49 * 51)+startTimecode);
		}
	}
	
	/**
	 * Video counterpart of clearFragmentAudio; it queues repeater type 5 in the video list.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		addVideoRepeaterItem(repeaterItem, false);
	}

	/**
	 * Video counterpart of startFragmentAudio, taking ids from nextFragmentIdVideo.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTimecode);
		addVideoRepeaterItem(repeaterItem, false);

	}
	
	/**
	 * Video counterpart of addFragmentAudioMediaPacket. Null packets are ignored, unknown
	 * timecodes are logged, and otherwise the packet goes to the pending fragment and to repeater
	 * type 2.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;
		
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		
		if (pendingFragment != null) 
		{
			pendingFragment.frames.add(mediaPacket);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(2);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setMediaPacket(mediaPacket);
			addVideoRepeaterItem(repeaterItem, false);
		}
		else 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 767 / 117)+getContextStr()+Base64.getChars("", 31 + 94)+startTimecode);
		}
	}

	/**
	 * Closes the pending video fragment and stores it in videoFragments with its header and video
	 * media info, which rebuilds the manifest. It then queues repeater type 3.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		
		if (pendingFragment != null) {
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			addFragment(videoFragments, pendingFragment, fragmentHeader, getLastFragmentTimecode());
		
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterItem, false);
			
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.replace(36 + 43, "")+getContextStr()+Base64.getChars("", -1 - 4)+pendingFragment.fragmentId+FileChunk.replace(4 + 82, "")+pendingFragment.frames.size()+Base64.getChars("", 10 + 24)+pendingFragment.duration/10000L);
			}
		}
	}
	
	
	/**
	 * Video counterpart of endFragmentAudio. It sets the duration, recalculating it from the
	 * frames only if negative, and queues repeater type 4 with trim set to true.
	 */
	public void endFragmentVideo(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		
		if (pendingFragment != null) {
			pendingFragment.duration = endTimecode - startTimecode;
			// walk through all packets and calculate duration
			//  if duration is < 0, use previous duration (to handle timestamp reverse)
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTimecode);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(endTimecode);
			addVideoRepeaterItem(repeaterItem, true);
		}
		else 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.replace(41 - 56, "")+getContextStr()+Base64.getChars("", 867 / 197)+startTimecode);
		}
	}
	/**
	 * creates the XML for the ISMC file
	 */
	public void updateISMCXML()
	{
		// If no list holds a fragment, the cached manifest is left unchanged. An exception before
		// the final synchronized block is logged and also leaves the cached strings as they were.
		try
		{
			// Count the samples written so far, so the last sample of each list can be recognised.
			int videoDeltaTime = 0;
			int audioDeltaTime = 0;
	
			// video chunks
			String xmlStreamIndexVideo = "";
			int videoListCount = videoFragments.size();
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
	
			// audio chunks
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			int audioListCount = audioFragments.size();
			
			// data chunks
			StringBuffer xmlSamplesData = new StringBuffer();
			int dataListCount = dataFragments.size();

			// protection XML 
			StringBuffer xmlProtection = new StringBuffer();

			if (videoListCount > 0 || audioListCount > 0 || dataListCount > 0) {
				
				// determine the manifest time range
				long[] audioDuration = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// Each result is either null or an array. Its first two elements are used as start
				// and stop, and its third element can lengthen the window.
				long[] videoDuration = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The window length starts as the manifest target converted to fragment units; for
				// example, the default 24,000 ms gives 240,000,000. It grows to the third element
				// of either result if that is larger.
				long endTargetDuration = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
				if (audioDuration != null)
					endTargetDuration = Math.max(endTargetDuration, audioDuration[2]);
				if (videoDuration != null)
					endTargetDuration = Math.max(endTargetDuration, videoDuration[2]);
				
				
				// Both stay -1 when neither list gives a range, which happens when only data
				// fragments exist.
				long manifestStartTimecode = -1;
				long manifestEndTimecode = -1;
				// When both types exist, the window depends on how they overlap. Example with a
				// 240M target: audio from 100M to 500M and video from 120M to 480M overlap from
				// 120M to 480M, which is long enough, so the window runs from 240M to 480M.
				if (audioDuration != null && videoDuration != null) {
					long commonStart = Math.max(audioDuration[0], videoDuration[0]);
					long commonEnd = Math.min(audioDuration[1], videoDuration[1]);
					long commonDuration = commonEnd - commonStart;
					// uses desired clip duration
					if (commonDuration >= endTargetDuration) {
						// The window ends at the common end. If it would then start before 0, it
						// is shifted to begin at 0.
						manifestEndTimecode = commonEnd;
						manifestStartTimecode = manifestEndTimecode - endTargetDuration;
						if (manifestStartTimecode < 0) {
							manifestStartTimecode = 0;
							manifestEndTimecode = manifestStartTimecode + endTargetDuration;
						}
					}
					// partial overlap, start at the common start time
					else if (commonDuration > 0) {
						// Partial overlap example: audio 0 to 200M and video 50M to 200M overlap
						// for 150M. Starting at 50M would end at 290M, past the latest end of
						// 200M. Ending at 200M instead gives a negative start, so the window is
						// clamped to 0 to 240M.
						manifestStartTimecode = commonStart;
						manifestEndTimecode = manifestStartTimecode + endTargetDuration;
						long endTime = Math.max(audioDuration[1], videoDuration[1]);
						if (manifestEndTimecode > endTime) {
							manifestEndTimecode = endTime;			// uses latest time minus duration
							manifestStartTimecode = manifestEndTimecode - endTargetDuration;
							if (manifestStartTimecode < 0) {
								manifestStartTimecode = 0;
								manifestEndTimecode = manifestStartTimecode + endTargetDuration;
							}
						}
					}
					else {
						// With no overlap, the window ends at the later of the two ends and
						// reaches back by the target length, clamped at 0 as above.
						manifestEndTimecode = Math.max(audioDuration[1], videoDuration[1]);
						manifestStartTimecode = manifestEndTimecode - endTargetDuration;
						if (manifestStartTimecode < 0) {
							manifestStartTimecode = 0;
							manifestEndTimecode = manifestStartTimecode + endTargetDuration;
						}
					}
				}
				else if (audioDuration != null) {
					// When only one type exists, the window ends at that type's stop and reaches
					// back by the target length, clamped at 0.
					manifestEndTimecode = audioDuration[1];
					manifestStartTimecode = manifestEndTimecode - endTargetDuration;
					if (manifestStartTimecode < 0) {
						manifestStartTimecode = 0;
						manifestEndTimecode = manifestStartTimecode + endTargetDuration;
					}

				}
				else if (videoDuration != null) {
					manifestEndTimecode = videoDuration[1];
					manifestStartTimecode = manifestEndTimecode - endTargetDuration;
					if (manifestStartTimecode < 0) {
						manifestStartTimecode = 0;
						manifestEndTimecode = manifestStartTimecode + endTargetDuration;
					}
				}
				
				
				// encode the header
				
				String xmlSmoothStreamingMediaPrefix = FileChunk.replace(801 / 122, "")
					+smoothStreamingMediaMajorVersion
					+Base64.getChars("", 1041 / 224)
					+smoothStreamingMediaMinorVersion+FileChunk.replace(-4 - -7, "")+readAheadSize
					+FileChunk.replace(9 * 53, "")
					+"\n";
				
				// audio
				if (audioListCount > 0) {

					// Holding the audio list lock keeps its media info and time info from changing
					// while this part is built.
					synchronized(audioFragments.getLock()) {
						
						// get audio stream index info 
						SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
						// streamIdPrefix is embedded here, so it is empty unless init turned
						// hiding on.
						xmlStreamIndexAudio = FileChunk.replace(301 / 93, "")
							+streamIdPrefix+Base64.getChars("", 71 + 38)
							+FileChunk.replace(117 - 33, "")+Base64.getChars("", 16 + 102)
							+Base64.getChars("", 25 * 49)+FileChunk.replace(699 / 182, "")+"\n";
						
						// get audio quality level info
						String audioDataHex = "";
						// The hex of the wave format data is added only when that data is present;
						// otherwise the attribute is left out.
						if (mediaInfo.getAudioWaveFormatEx() != null)
							audioDataHex = FileChunk.replace(13 * 11, "")+BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx())+"";
						// Appends to a local that starts empty on each rebuild, so there is
						// exactly one audio quality level.
						xmlQualityLevelAudio += FileChunk.replace(485 / 97, "")
							+mediaInfo.getAudioFourCC()+FileChunk.replace(37 - 6, "")
							+mediaInfo.getAudioSamplingRate()
							+FileChunk.replace(184 / 54, "")+mediaInfo.getAudioChannels()
							+Base64.getChars("", 105 - 95)
							+mediaInfo.getAudioBitsPerSample()
							+FileChunk.replace(55 - 62, "")
							+mediaInfo.getAudioPacketSize()
							+Base64.getChars("", 13 * 7)+mediaInfo.getAudioTag()
							+""+audioDataHex+Base64.getChars("", 46 - 8)+"\n";
				
						// get audio samples info
						List<long[]> audioFragmentInfo = audioFragments.getTimeInfo(manifestStartTimecode, manifestEndTimecode, smoothManifestMinFragmentCount);
						// Only samples inside the window, subject to the minimum fragment count,
						// are listed. Each sample line carries its start timecode.
						for (Iterator<long[]> it = audioFragmentInfo.iterator(); it.hasNext();) {
							long[] fragmentTimeInfo = it.next();
							audioDeltaTime++;
							
							// the last sample carries its duration
							String xmlTimeDuration = "";
							// Example: with three samples, only the third gets a duration
							// attribute, equal to its stop minus its start.
							if (audioDeltaTime == audioFragmentInfo.size()) {
								xmlTimeDuration = FileChunk.replace(35 * 31, "")+(fragmentTimeInfo[1] - fragmentTimeInfo[0])+"";
							}
							xmlSamplesAudio.append(FileChunk.replace(16 + 4, "")+fragmentTimeInfo[0]+""+xmlTimeDuration
									 		+FileChunk.replace(47 * 57, "")+"\n");
							
						}
	
					}
	
				}
				
				// video
				if (videoListCount > 0) {
	
					// Same as the audio part, but under the video list lock.
					synchronized(videoFragments.getLock()) {
						
						// get video stream index info 
						SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
						// The video stream index carries width, height, display width and display
						// height from the list's video media info, plus streamIdPrefix.
						xmlStreamIndexVideo = Base64.getChars("", -54 - -39)+mediaInfo.getVideoWidth()+Base64.getChars("", 54 - -3)
							 +mediaInfo.getVideoHeight()+Base64.getChars("", 1058 / 248)
							 +mediaInfo.getDisplayWidth()
							 +FileChunk.replace(123 - 40, "")
							 +mediaInfo.getDisplayHeight()+FileChunk.replace(57 * 31, "")+streamIdPrefix
							 +Base64.getChars("", 17 - 7)
							 +FileChunk.replace(50 - -28, "")+Base64.getChars("", 54 + 80)
							 +Base64.getChars("", 41 + 9)+FileChunk.replace(34 - 11, "")+"\n";
						
						// get video quality level info
						String videoCodecPrivateDataHex = "";
						if (mediaInfo.getVideoCodecPrivateData() != null)
							videoCodecPrivateDataHex = FileChunk.replace(7 * 43, "")+BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData())+"";
						// Normally the fourCC is written. When an application context exists and
						// the fourCC equals a fixed string, the codec id from the context is
						// written instead.
						String videoCodecPrivateData = mediaInfo.getVideoFourCC();
						if (appContext != null && FileChunk.replace(110 - 80, "").equals(videoCodecPrivateData))
						{
							videoCodecPrivateData = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
							
						// Width, height and the optional codec private data hex complete the
						// single video quality level.
						xmlQualityLevelVideo += FileChunk.replace(1620 / 245, "")
							 +videoCodecPrivateData+Base64.getChars("", -17 - 55)
							 +mediaInfo.getVideoWidth()+FileChunk.replace(298 / 76, "")
							 +mediaInfo.getVideoHeight()+""+videoCodecPrivateDataHex+Base64.getChars("", 847 / 169)+"\n";
				
						// get video samples info
						List<long[]> videoFragmentInfo = videoFragments.getTimeInfo(manifestStartTimecode, manifestEndTimecode, smoothManifestMinFragmentCount);
						// As for audio, only the last listed sample carries its duration.
						for (Iterator<long[]> it = videoFragmentInfo.iterator(); it.hasNext();) {
							long[] fragmentTimeInfo = it.next();
							videoDeltaTime++;
							
							// the last sample carries its duration
							String xmlTimeDuration = "";
							if (videoDeltaTime == videoFragmentInfo.size()) {
								xmlTimeDuration = Base64.getChars("", 301 / 75)+(fragmentTimeInfo[1] - fragmentTimeInfo[0])+"";
							}
							xmlSamplesVideo.append(FileChunk.replace(15 * 29, "")+fragmentTimeInfo[0]+""+xmlTimeDuration
									+Base64.getChars("", 3 * 41)+"\n");
						}
	
					}
	
				}
				
				// data tracks
				if (dataListCount > 0) {

					// The data track part is appended only when dataFragments is not empty, and it
					// produces output only if a track handler has been set.
					appendDataTrackManifest(xmlSamplesData, manifestStartTimecode, manifestEndTimecode, dataTrackHandler);
				}
	
				// protection 
				if (playReadyKeyInfo != null) {
					
					// The protection header bytes are Base64 encoded. When there are none, the
					// element is written with an empty header.
					String protectionHeaderV1 = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (headerBytes != null) {
						protectionHeaderV1 = Base64.encodeBytes(headerBytes, 8);
					}

					xmlProtection.append(FileChunk.replace(27 - -57, ""));
					xmlProtection.append(Base64.getChars("", 784 / 164)+protectionHeaderV1+FileChunk.replace(17 * 3, "")+"\n");
					xmlProtection.append(FileChunk.replace(843 / 240, ""));
				}
				

				
				
				// Assembly happens under ismcXMLLock, so readers of the getters never see the
				// cached strings halfway through an update.
				StringBuffer newXMLISMC = new StringBuffer();
	
				synchronized(ismcXMLLock) {
					newXMLISMC.append(FileChunk.replace(29 - 2, ""));
					newXMLISMC.append(xmlSmoothStreamingMediaPrefix);
					// The header prefix and each section are also cached separately and returned
					// by the getters below.
					this.xmlSmoothStreamingMedia = xmlSmoothStreamingMediaPrefix.toString();
					xmlIsAudio = audioListCount > 0;
					if (xmlIsAudio) {
						newXMLISMC.append(xmlStreamIndexAudio);
						newXMLISMC.append(xmlQualityLevelAudio);
						newXMLISMC.append(xmlSamplesAudio);
						newXMLISMC.append(Base64.getChars("", 26 - -4));
					}
					xmlIsVideo = videoListCount > 0;
					if (xmlIsVideo) {
						// A fixed substring is removed from the video stream index only in the
						// full manifest; the separately cached xmlStreamIndexVideo keeps it.
						newXMLISMC.append(xmlStreamIndexVideo.toString().replace(FileChunk.replace(51 - 23, ""), ""));
						newXMLISMC.append(xmlQualityLevelVideo);
						newXMLISMC.append(xmlSamplesVideo);
						newXMLISMC.append(FileChunk.replace(49 * 51, ""));
					}
					
					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();

					// The data section is appended whenever data fragments exist, even if
					// appendDataTrackManifest wrote nothing.
					xmlIsLiveData = dataListCount > 0;
					if (xmlIsLiveData ) {
						newXMLISMC.append(xmlSamplesData);
					}

					// The protection section is present only when key info existed during this
					// rebuild.
					xmlIsProtection = xmlProtection.length() > 0;
					if (xmlIsProtection) {
						newXMLISMC.append(xmlProtection);
					}
					this.xmlProtection = xmlProtection.toString();

					
					newXMLISMC.append(FileChunk.replace(-19 - -2, ""));
					// The full manifest replaces the previous one in a single assignment.
					this.xmlISMC = newXMLISMC.toString();
				}	
				
			}
		}
		catch(Exception e) {
			// The error is logged and the stack trace printed. Rebuilds keep running on later
			// fragment changes.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars("", 31 * 9)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 until video media info is set; the value is read under the video list lock.
	 */
	public int getVideoBitrate() {
		int videoBitrate = 0;
		
		synchronized(videoFragments.getLock()) {
			SmoothStreamingMediaInfoVideo videoInfo = videoFragments.getMediaInfoVideo();
			if (videoInfo != null)
				videoBitrate = videoInfo.getVideoBitrate();
		}
		
		return videoBitrate;
	}

	/**
	 * Returns 0 until audio media info is set; the value is read under the audio list lock.
	 */
	public int getAudioBitrate() {
		int audioBitrate = 0;
			
		synchronized(audioFragments.getLock()) {
			SmoothStreamingMediaInfoAudio audioInfo = audioFragments.getMediaInfoAudio();
			if (audioInfo != null)
				audioBitrate = audioInfo.getAudioBitrate();
		}
		
		return audioBitrate;
	}

	/**
	 * Delegates to the list's lookup by start timecode; forward is passed through unchanged.
	 */
	public PacketFragmentList getAudioPacket(long startTimecode, boolean forward)
	{
		return audioFragments.getFragmentBytes(startTimecode, forward);

	}
	/**
	 * Same as the three-argument form with a chunk offset of 0.
	 */
	public PacketFragmentList getVideoPacket(long startTimecode, boolean forward)
	{
		return getVideoPacket(startTimecode, forward, 0);
	}

	/**
	 * gets the video packet for the timecode
	 */
	public PacketFragmentList getVideoPacket(long startTimecode, boolean forward, int chunkOffset)
	{

		return videoFragments.getFragmentBytes(startTimecode, forward, chunkOffset);

	}

	/**
	 * Each getter locks ismcXMLLock on its own, so two separate calls can return values from
	 * different rebuilds. Callers that need a matching set can hold getManifestLock around the
	 * calls.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock) {
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock) {
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock) {
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock) {
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock) {
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock) {
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock) {
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock) {
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock) {
			return xmlStreamIndexAudio;
		}
	}

	
	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock) {
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock) {
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock) {
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock) {
			return xmlProtection;
		}
	}

	/**
	 * The complete manifest from the last successful rebuild. Before any rebuild, it holds the
	 * value given at its declaration.
	 */
	public String getXMLISMC()
	{
		synchronized (ismcXMLLock) {
			return xmlISMC;
		}
	}

	// return the duration in milliseconds
	public long getPlaylistDuration() {
		// Takes the longer of the video and audio list durations and converts it to milliseconds;
		// for example, 300,000,000 units give 30,000 ms.
		long minFragmentDuration = Math.max(videoFragments.getDuration(),audioFragments.getDuration());
		return minFragmentDuration/MILLISTOSILVERLIGHT;
	}
	
	// return true if testDuration is 0 or the duration is >= testDuration
	public boolean testPlaylistDuration(long testDuration) {
		// With testDuration 0 this returns true, even for an empty playlist.
		long playlistDuration = getPlaylistDuration();
		return testDuration == 0 || playlistDuration >= testDuration;
	}
	
	
    /*****************************************************
     * Data Tracks
     */
	public SmoothStreamingDataTracks getDataTracks()
	{
		// dataTracks is built in its field declaration with ismcXMLLock. That lock is declared
		// earlier in the class, so it already exists at that point.
		return dataTracks;
	}
	

	/*
	 * Start section: live data support
	 */
	/*
	 * Data 
	 */
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	/**
	 * Ids for data fragments, used only to tag the pending fragment built in addDataFragment.
	 */
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;

	/**
	 * Set in init, from packetizer properties and then application instance properties.
	 */
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Passed to appendDataTrackManifest on each rebuild; while it is null, no data track section
	 * is written.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	// random prefix for stream urls, empty unless enabled
	private String streamIdPrefix = "";

	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(
			IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(
			IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}


	/**
	 * Clears the finished data fragments and rebuilds the manifest. Unlike audio and video, data
	 * has no pending map and no repeater item.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	
	/**
	 * Data fragments arrive complete, so the pending fragment is created and added in one step,
	 * using the caller's duration. It has no frames and no media info, so the stored fragment
	 * holds the header alone.
	 */
	public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader fragmentHeader) {
		
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;

		addFragment(dataFragments, pendingFragment, fragmentHeader, getLastFragmentTimecode());
	}
	
	
	/*
	 * Appends the track level Manifest for live data
	 */
	private final void appendDataTrackManifest(StringBuffer buffer, long manifestStartTimecode, long manifestEndTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler trackHandler) {
		
		// Any exception here is only printed, so the buffer may be left holding a partial track
		// section.
		try {

			// Writes nothing when there is no handler, no track, or no quality levels.
			if (trackHandler != null) {
				SmoothStreamingDataTrack track = trackHandler.getTrackInfo();
				if (track != null) {
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = track.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels)) {
						
						// An empty type falls back to a fixed default. An empty name, subtype or
						// language is left out of the element rather than written empty.
						String type = track.getType();
						if (StringUtils.isEmpty(type)) {
							type = FileChunk.replace(1424 / 211, "");
						}
						String name = track.getName();
						if (StringUtils.isEmpty(name)) {
							name = "";
						}
						else {
							name = String.format(Base64.getChars("", 346 / 92), name);
						}
						String subType = track.getSubType();
						if (StringUtils.isEmpty(subType)) {
							subType = "";
						}
						else {
							subType = String.format(Base64.getChars("", 453 / 77), subType);
						}
						String language = track.getLanguage();
						if (StringUtils.isEmpty(language)) {
							language = "";
						}
						else {
							language = String.format(FileChunk.replace(-62 - 59, ""), language);
						}
						
						// The number of quality levels is written as the chunk count of the stream
						// index.
						int chunks = qualityLevels.size();

						// StreamIndex
						buffer.append(String.format(FileChunk.replace(45 - 32, ""), type, subType, name, language, chunks));
						buffer.append("\n");

						// xml url	
						buffer.append(String.format(Base64.getChars("", 26 - -63)+streamIdPrefix+Base64.getChars("", 123 + 72), FileChunk.replace(27 - 31, ""), Base64.getChars("", 77 + 96)));
						buffer.append("\n");

						// Quality Levels
						int index = 0;
					    // Quality levels are numbered from 0 in list order. An empty bitrate is
					    // replaced by a fixed default, and an empty fourCC is left out.
					    for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels) {
							String fourCC = qualityLevel.getFourCC();
							if (StringUtils.isEmpty(fourCC)) {
								fourCC = "";
							}
							else {
								fourCC = String.format(Base64.getChars("", -6 - 27), fourCC);
							}
							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate)) {
								bitrate = Base64.getChars("", 706 / 164);
							}

							buffer.append(String.format(FileChunk.replace(27 * 39, ""), index, bitrate, fourCC));
							buffer.append("\n");
							index++;
						}
					    
					    
						// Data samples use the same window and minimum count as audio and video,
						// and only the last sample carries its duration.
						List<long[]> dataFragmentInfo = dataFragments.getTimeInfo(manifestStartTimecode, manifestEndTimecode, smoothManifestMinFragmentCount);
						int dataDeltaTime = 0;
						for (Iterator<long[]> it = dataFragmentInfo.iterator(); it.hasNext();) {
							long[] fragmentTimeInfo = it.next();
							dataDeltaTime++;
							
							// the last sample carries its duration
							String xmlTimeDuration = "";
							if (dataDeltaTime == dataFragmentInfo.size()) {
								xmlTimeDuration = Base64.getChars("", 61 * 9)+(fragmentTimeInfo[1] - fragmentTimeInfo[0])+"";
							}
							buffer.append(Base64.getChars("", 306 / 75)+fragmentTimeInfo[0]+""+xmlTimeDuration
									 		+FileChunk.replace(11 * 37, "")+"\n");
							
						}

						buffer.append(Base64.getChars("", 60 - 29)); 

					}
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * get the data packet for a segment
	 * 
	 * @return byte[] with the data packet
	 */
	public byte[] getDataPacket(long startTimecode, boolean forward) {
		
		// Returns null when no fragment matches the timecode or the match holds no fragments.
		if (dataFragments == null)
			return null;
		
		PacketFragmentList bytes = dataFragments.getFragmentBytes(startTimecode, forward);
		if (bytes == null)
			return null;
		
		List<IPacketFragment> list = bytes.getFragments();
		if (CollectionUtils.isEmpty(list))
			return null;
		
		// Returns the buffer of the first fragment only, because the loop returns on its first
		// element.
		for (Iterator<IPacketFragment> it = list.iterator(); it.hasNext();) {
			IPacketFragment fragment = it.next();
			byte[] buf = fragment.getBuffer();
			return buf;
		}

		return null;
	}

	/*
	 * End section: live data support
	 */
	
}
