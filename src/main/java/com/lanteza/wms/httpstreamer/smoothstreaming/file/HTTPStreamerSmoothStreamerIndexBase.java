/*
 * Builds a streaming manifest and serves media fragments from a set of per-bitrate index entries,
 * one set for video and one for audio. init reads the manifest version from properties and
 * resolves the key info, which creates the audio and video encryptors. Subclasses then register
 * entries through addVideoEntry and addAudioEntry, and indexFile opens them and re-keys them by
 * bitrate. After indexing, getPlaylistStr writes the manifest from the primary entries,
 * getFragment answers fragment requests under fragLock, and close closes every entry.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
    /**
     * Suffixes appended to a numeric bitrate to build the map keys that indexFile assigns to audio
     * and video entries.
     */
    public static final String AUDIOBITRATE = "";
    public static final String VIDEOBITRATE = "";
    public static final String SINGLEBITRATE = "";

    protected String titleStr = "";
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;

    /**
     * Before indexFile these maps are keyed by the paths that subclasses pass in; afterwards they
     * are keyed by bitrate strings, which getFragment relies on.
     */
    protected Map<String , HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String , HTTPStreamerSmoothStreamerIndexEntry>();
    protected Map<String , HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String , HTTPStreamerSmoothStreamerIndexEntry>();
    /**
     * HashMap keeps no order, so this list records the order in which video entries were added;
     * indexFile uses it to choose primaryVideo as the first surviving entry.
     */
    protected List<String> videoOrder = new ArrayList<String>();
    /**
     * Keys of the entries whose media info, fragment lists and durations drive the manifest header
     * and chunk lists in getPlaylistStr.
     */
    protected String primaryVideo = null;
    protected String primaryAudio = null;

    protected String contextStr = "";

    /**
     * Defaults for the manifest version; init may override them from properties, and
     * getPlaylistStr switches its output format on whether the major version is at least 2.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    protected IHTTPStreamerSession httpStreamerSession = null;

    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    protected long playStart = 0;
    /**
     * A value of -1 means no duration limit was given; init stores whatever the caller passes.
     */
    protected long playDuration = -1;
    
    /**
     * Starts at -1 and changes only through the setter; nothing in this class reads it except the
     * getter.
     */
    protected long indexVideoStartTimecode = -1;


    /**
     * Guards getFragment, so concurrent fragment requests reach the entries one at a time.
     */
    protected Object fragLock = new Object();

	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}

	/**
	 * Returns a fresh list holding the single stream name, so callers may change it without
	 * affecting this index.
	 */
	public List<String> getStreamNames()
	{
		List<String> listStreamNames = new ArrayList<String>();
		listStreamNames.add(streamName);
		return listStreamNames;
	}

    /**
     * Must run before entries are indexed, because indexEntry passes the session, application
     * instance and version numbers stored here into each entry's open call.
     */
    @Override
    public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
    {
        this.appContext = appContext;
        appInstance = appContext.getAppInstance();
        
        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpSession;
        this.playStart = playStart;
        this.playDuration = playDuration;
        
        WMSProperties props = appContext.getProperties();
        WMSProperties props2 = this.appInstance.getProperties();
        
        // application context properties first, then application instance properties override them
        smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.getChars("",53-20),smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.replace(219/46,""),smoothStreamingMediaMinorVersion);

        smoothStreamingMediaMajorVersion = props2.getPropertyInt(FileChunk.replace(660/134,""),smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = props2.getPropertyInt(FileChunk.replace(61*31,""),smoothStreamingMediaMinorVersion);
        
        // Used only to identify this stream in the log line that setPlayReadyKeyInfo writes.
        contextStr = this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+streamName;

        // When no stored key info exists, an empty object is created so that the module hook below
        // still gets a chance to fill it in.
        PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (keyInfo == null)
        	keyInfo = new PlayReadyKeyInfo();
        
        this.appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, keyInfo);
        // Incomplete key info is dropped, so no encryptors are created and getPlaylistStr writes
        // no protection section from it.
        if (!keyInfo.isComplete())
        	keyInfo = null;
        
		setPlayReadyKeyInfo(keyInfo);
    }

    /**
     * With non-null info, separate audio and video encryptors are created from the same key info;
     * with null, only the key field is assigned and any existing encryptors stay as they are.
     */
    protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
    {
    	playReadyKeyInfo = keyInfo;
    	
    	if (playReadyKeyInfo != null)
    	{
    		playReadyEncryptorAudio = new PlayReadyEncryptor();
    		playReadyEncryptorAudio.init(playReadyKeyInfo);

    		playReadyEncryptorVideo = new PlayReadyEncryptor();
    		playReadyEncryptorVideo.init(playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(22-12,"")+contextStr+Base64.getChars("",-49-51)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.replace(21+15,"")+playReadyKeyInfo.getKeyIdAsString());
    	}
    }

	/**
	 * The first path added becomes primaryVideo. Adding the same path twice replaces the map entry
	 * but puts the path into videoOrder a second time.
	 */
	protected void addVideoEntry(String bitratePath, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		videoEntries.put(bitratePath, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);
	
		videoOrder.add(bitratePath);

		if (primaryVideo == null)
			primaryVideo = bitratePath;
	}

	/**
	 * Audio keeps no order list; the first path added becomes primaryAudio, and indexFile keeps
	 * only that entry.
	 */
	protected void addAudioEntry(String bitratePath, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		audioEntries.put(bitratePath, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);
		
		if (primaryAudio == null)
			primaryAudio = bitratePath;
	}

	/**
	 * Opens the entries and rebuilds both maps so that each is keyed by bitrate, then numbers the
	 * entries. When both maps are empty, nothing changes.
	 */
	public void indexFile()
	{
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();

		if (audioCount != 0 || videoCount != 0)
		{
			HTTPStreamerSmoothStreamerIndexEntry workingAudioEntry = null;
	
			// Only the primary audio entry is ever opened; every other audio entry is discarded
			// when audioEntries is replaced below.
			if (primaryAudio != null)
				workingAudioEntry = audioEntries.get(primaryAudio);
	
			List<String> removeList = new ArrayList<String>();
	
			// Opens each video entry and queues for removal any entry that no longer reports
			// itself as video. Removal is deferred because changing the map while iterating its
			// key set would fail.
			for (String bitPath : videoEntries.keySet())
			{
	
				HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(bitPath);
				indexEntry(indexEntry);
				if (!indexEntry.isVideo())
					removeList.add(bitPath);
	
			}
	
			if (removeList.size() > 0)
			{
				for (int i = 0; i < removeList.size(); i++)
					videoEntries.remove(removeList.get(i));
	
				// Once entries are removed, the old primary may be gone, so the first path in
				// videoOrder that is still in the map becomes the new primary.
				primaryVideo = null;
				for (int i = 0; i < videoOrder.size(); i++)
				{
					String wkBitrate = videoOrder.get(i);
					if (videoEntries.containsKey(wkBitrate))
					{
						primaryVideo = wkBitrate;
						break;
					}
				}
			}
	
			// When this is set, a bitrate taken from the entry or its playlist replaces the
			// measured bitrate as the map key.
			boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
	
			if (workingAudioEntry != null)
			{
				Map<String, HTTPStreamerSmoothStreamerIndexEntry> wkAudioEntries = new HashMap<String , HTTPStreamerSmoothStreamerIndexEntry>();
				primaryAudio = null;
	
				indexEntry(workingAudioEntry);
				if (workingAudioEntry.isAudio())
				{
					// An entry whose measured audio bitrate is not positive is left out, which
					// leaves audioEntries empty. For example, measured 128000 with entry bitrate
					// 96000 and useSMILBitrates gives a key built from 96000; without the flag it
					// is built from 128000.
					int audioBitrate = workingAudioEntry.getMediaInfoAudio().getAudioBitrate();
					if (audioBitrate > 0)
					{
						String bitPath = audioBitrate + AUDIOBITRATE;
						String tempPath = null;
						if (workingAudioEntry.getEntryBitrateAudio() > 0)
						{
							tempPath = workingAudioEntry.getEntryBitrateAudio() + AUDIOBITRATE;
						}
						else if (workingAudioEntry.getPlaylistBitrate() != null) 
						{
							tempPath = workingAudioEntry.getPlaylistBitrate();
						}
						if (useSMILBitrates && tempPath != null)
							bitPath = tempPath;
	
						wkAudioEntries.put(bitPath, workingAudioEntry);
	
						if (primaryAudio == null)
							primaryAudio = bitPath;
					}
				}

				// Replaced only when a primary audio entry existed; the new map holds at most one
				// entry.
				audioEntries = wkAudioEntries;
			}
	
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> wkVideoEntries = new HashMap<String , HTTPStreamerSmoothStreamerIndexEntry>();
			primaryVideo = null;
	
			HTTPStreamerSmoothStreamerIndexEntry indexEntry;
			// Walking videoOrder makes primaryVideo the first added entry that survived. Paths
			// that were removed, or that were queued twice, return null or the same entry again.
			// Entries with the same key overwrite each other, so the later one wins.
			for (String bitPathTmp : videoOrder)
			{
				indexEntry = videoEntries.get(bitPathTmp);
				if (indexEntry == null)
					continue;
	
				// Entries with no positive measured bitrate are dropped from the manifest and from
				// fragment lookup.
				int videoBitrate = indexEntry.getMediaInfoVideo().getVideoBitrate();
				if (videoBitrate <= 0)
					continue;
	
				String bitPath = videoBitrate + VIDEOBITRATE;
				String tempPath = null;
				if (indexEntry.getEntryBitrateVideo() > 0)
				{
					tempPath = indexEntry.getEntryBitrateVideo() + VIDEOBITRATE;
				}
				else if (indexEntry.getPlaylistBitrate() != null)
				{
					tempPath = indexEntry.getPlaylistBitrate();
				}
	
				if (useSMILBitrates && tempPath != null)
					bitPath = tempPath;
	
				wkVideoEntries.put(bitPath, indexEntry);
	
				if (primaryVideo == null)
					primaryVideo = bitPath;
			}
			videoEntries = wkVideoEntries;
	
			// Numbering runs last, because it must see the rebuilt maps.
			assignEntryIndexes();
		}
	}
            
	/**
	 * Numbers video entries and audio entries separately from 0, in HashMap iteration order.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		
		int index =  0;
		
		for (String bitPath : videoEntries.keySet()) 
		{
			indexEntry = videoEntries.get(bitPath);
			indexEntry.setIndex(index++);
		}

		index = 0;
		for (String bitPath : audioEntries.keySet()) 
		{
			indexEntry = audioEntries.get(bitPath);
			indexEntry.setIndex(index++);
		}
	}
	
    /**
     * Returns whether the entry opened; indexFile ignores this result and checks isVideo or
     * isAudio on the entry instead.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
    {
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
    }
    
    /**
     * A HashSet, so an entry that sits in both maps appears only once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	allEntries.addAll(videoEntries.values());
    	allEntries.addAll(audioEntries.values());
    	return allEntries;
    }

    @Override
    public void close()
    {
    	// An exception from one entry is ignored so that the remaining entries still get closed.
    	// Clearing empties only this local set; the maps keep their entries.
    	Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
    	for(HTTPStreamerSmoothStreamerIndexEntry indexEntry : allEntries)
    	{
    		try
    		{
    	    	indexEntry.close();
    		}
    		catch(Exception e)
    		{
    		}
    	}
    	allEntries.clear();
    }

    /**
     * Does nothing; the work is done in init and indexFile.
     */
    @Override
    public void open()
    {
    }

    /**
     * Builds the manifest text from the primary entries. This assumes indexFile has run, so that
     * primaryVideo and primaryAudio name entries present in the maps.
     */
    @Override
    public String getPlaylistStr() 
    {
    	 StringBuffer pl = new StringBuffer();
    	
    	 pl.append(Base64.getChars("",22-44));

    	 HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = null;
    	 HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
    	 SmoothStreamingMediaInfoVideo mVideo = null;
    	 SmoothStreamingMediaInfoAudio mAudio = null; 
    	 PlayReadyMediaInfo playReadyMediaInfo = null;
    	 long maxDur = 0;
    	 
    	 if (videoEntries.size() > 0)
    	 {
     		 indexEntryVideo = videoEntries.get(primaryVideo);
     		 
     		 // Protection media info is taken from the video primary and then from the audio
     		 // primary, so audio wins when both have it; an entry marked for decryption clears it.
     		 if (indexEntryVideo.getPlayReadyMediaInfo() != null)
     		 {
     			 playReadyMediaInfo = indexEntryVideo.getPlayReadyMediaInfo();
     			 if (indexEntryVideo.isPlayReadyDecrypt())
     				 playReadyMediaInfo = null;
     		 }

    		mVideo = indexEntryVideo.getMediaInfoVideo();
    		long wkDur = mVideo.getVideoTrackDuration(); 
    		// With a start or duration limit, the duration is measured across the kept fragments.
    		// For example, a first fragment at 1000 and a last fragment ending at 9000 give 8000;
    		// a negative end falls back to the track duration.
    		if (indexEntryVideo.getPlayStart() > 0 || indexEntryVideo.getPlayDuration() > 0)
    		{
    			SortedMap<Long, SmoothStreamerIndexBaseFrag> wkListVideoFrags = indexEntryVideo.getVideoFrags(); 
    			if (wkListVideoFrags.size() > 0)
    			{
    				SmoothStreamerIndexBaseFrag firstFrag = wkListVideoFrags.get(wkListVideoFrags.firstKey());
    				SmoothStreamerIndexBaseFrag lastFrag = wkListVideoFrags.get(wkListVideoFrags.lastKey());
    				long totalDur = lastFrag.endTimecode < 0 ? wkDur : lastFrag.endTimecode;  
    				wkDur = totalDur - firstFrag.timecode;
    			}
    		}
    		// The manifest header carries the longer of the video and audio durations.
    		if (wkDur > maxDur)
    			maxDur = wkDur;
     	 }
     	
    	 if (audioEntries.size() > 0)
    	 {
    		 indexEntryAudio = audioEntries.get(primaryAudio);
    		 
    		 if (indexEntryAudio.getPlayReadyMediaInfo() != null)
     		 {
     			 playReadyMediaInfo = indexEntryAudio.getPlayReadyMediaInfo();
     			 if (indexEntryAudio.isPlayReadyDecrypt())
     				 playReadyMediaInfo = null;
     		 }
    		 
    		mAudio = indexEntryAudio.getMediaInfoAudio();
    		long wkDur = mAudio.getAudioTrackDuration(); 
    		if (indexEntryAudio.getPlayStart() > 0 || indexEntryAudio.getPlayDuration() > 0)
    		{
    			SortedMap<Long, SmoothStreamerIndexBaseFrag> wkListAudioFrags = indexEntryAudio.getAudioFrags(); 
    			if (wkListAudioFrags.size() > 0)
    			{
    				SmoothStreamerIndexBaseFrag firstFrag = wkListAudioFrags.get(wkListAudioFrags.firstKey());
    				SmoothStreamerIndexBaseFrag lastFrag = wkListAudioFrags.get(wkListAudioFrags.lastKey());
    				long totalDur = lastFrag.endTimecode < 0 ? wkDur : lastFrag.endTimecode;  
    				wkDur = totalDur - firstFrag.timecode;
    			}
    		}
    		if (wkDur > maxDur)
    			maxDur = wkDur;
    	 }

    	 pl.append(FileChunk.replace(94+122,"")+smoothStreamingMediaMajorVersion+Base64.getChars("",108-6)+smoothStreamingMediaMinorVersion+ Base64.getChars("",1597/239)+maxDur+FileChunk.replace(123+75,"")+"\n");

    	 if (indexEntryAudio != null)
    	 {
       		String durElm = "";
    		// The start and duration parts are each added only when positive; if both are absent,
    		// a fixed alternative takes their place.
    		long lDur = indexEntryAudio.getPlayStart();
    		long lDurPlay = indexEntryAudio.getPlayDuration();
    		if (lDur > 0)
    		{
    			if (durElm.length() > 0)
    				durElm += FileChunk.replace(61*55,"");
    			durElm += FileChunk.replace(1374/224,"")+lDur; 
    		}
    		if (lDurPlay > 0)
    		{
    			if (durElm.length() > 0)
    				durElm += FileChunk.replace(61+70,"");
    			durElm += Base64.getChars("",31*41)+lDurPlay; 
    		}
    		if (durElm.length() > 0)
    			durElm = Base64.getChars("",7*45)+durElm;
    		else
    			durElm = FileChunk.replace(33*33,"");
   			// Version 2 or later writes the fragment count and the number of quality levels;
   			// earlier versions write a different form without the level count.
   			if (smoothStreamingMediaMajorVersion >= 2)
   				pl.append(FileChunk.replace(63-22,"")+indexEntryAudio.getAudioFrags().size() +Base64.getChars("",68+10)+audioEntries.size()+Base64.getChars("",34+45)+Base64.getChars("",46+43)+FileChunk.replace(90+57,"")+durElm+ Base64.getChars("",695/164)+"\n");
   			else
   				pl.append(FileChunk.replace(508/115,"")+indexEntryAudio.getAudioFrags().size() +FileChunk.replace(1181/198,"")+FileChunk.replace(45*51,"")+ Base64.getChars("",1494/220)+durElm+FileChunk.replace(28+106,"")+"\n");
   			for (String bitPath : audioEntries.keySet()) 
   			{
   				HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get(bitPath);
   				SmoothStreamingMediaInfoAudio mInfoAudio = indexEntry.getMediaInfoAudio();
   				
   				// The map key, which is a bitrate string after indexFile, is written in the fourCC
   				// position of each audio quality line.
   				String fourCC = bitPath;
       			String customAttrStr = "";
      			// When a wave format structure is present, it is written as hex in a property
      			// whose name depends on the version.
      			if (mInfoAudio.getAudioWaveFormatEx() != null)
      			{
       				String propStr = smoothStreamingMediaMajorVersion >= 2 ? Base64.getChars("",44+30) : FileChunk.replace(45*37,"");
       				customAttrStr = " "+propStr+Base64.getChars("",9*49)+BufferUtils.encodeHexString(mInfoAudio.getAudioWaveFormatEx())+"";
      			}
      		   		
   				if (smoothStreamingMediaMajorVersion >= 2)
   				{
   		   			String codecPrivateData = mInfoAudio.getAudioFourCC();			
   					pl.append(FileChunk.replace(62+10,"")+fourCC+Base64.getChars("",1596/239)+codecPrivateData+Base64.getChars("",57+10)+mInfoAudio.getAudioSamplingRate()+Base64.getChars("",34-9)+mInfoAudio.getAudioChannels()+FileChunk.replace(3*11,"")+mInfoAudio.getAudioBitsPerSample()+FileChunk.replace(-9+62,"")+mInfoAudio.getAudioPacketSize()+Base64.getChars("",41*15)+mInfoAudio.getAudioTag()+""+customAttrStr+FileChunk.replace(115+91,"")+"\n");
   				}
   				else
   					pl.append(FileChunk.replace(-30+6,"")+fourCC+""+customAttrStr+Base64.getChars("",43*17)+"\n");
   			}
    		// Each chunk line gets the gap to the previous fragment, written when the next
    		// fragment is reached. For example, timecodes 0, 20000000 and 40000000 with no end
    		// timecode and a track duration of 50000000 give 20000000, 20000000 and 10000000.
    		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = indexEntryAudio.getAudioFrags(); 
    		if (frags.size() > 0)
    		{
    			SmoothStreamerIndexBaseFrag frag = null;
    			long lastTimecode = -1;
    			long duration = 0;
    			for (Long timecode : frags.keySet()) 
    			{
    				frag = frags.get(timecode);
    				if (timecode.equals(frags.firstKey()))
    				{
    					lastTimecode = frag.timecode;
    				}
    				else
    				{
    					duration = frag.timecode-lastTimecode;
    					lastTimecode = frag.timecode;
    					pl.append(FileChunk.replace(56+107,"")+duration+FileChunk.replace(-51+22,"")+"\n");
    				}

    				// The last fragment's length comes from its own end timecode when positive,
    				// otherwise from the track duration, and is clamped to 0 if negative. A
    				// single-fragment list gets only this line.
    				if (timecode.equals(frags.lastKey()))
    				{
    					if (frag.endTimecode > 0)
    						duration = frag.endTimecode-lastTimecode;
    					else
    						duration = mAudio.getAudioTrackDuration()-lastTimecode;
    					if (duration < 0)
    						duration = 0;
    					pl.append(Base64.getChars("",20+51)+duration+Base64.getChars("",-17+1)+"\n");
    				}
    			}
    		}
         	pl.append(FileChunk.replace(-65+58,""));	 
    	 }
     	
    	 if (indexEntryVideo != null)
    	 {
    		 HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
    		 // The header reports the frame size and display size of the entry with the largest
    		 // pixel area; for example, 1280x720 (921600) beats 640x360 (230400). Ties keep the
    		 // first one seen.
    		 int maxWidth = 0;
    		 int maxHeight = 0;
    		 int maxSize = 0;
    		 int maxDisplayWidth = 0;
    		 int maxDisplayHeight = 0;
    		 for (String bitPath : videoEntries.keySet()) 
    		 {
    			 indexEntry = videoEntries.get(bitPath);
    			 
    			 SmoothStreamingMediaInfoVideo mInfoVideo = indexEntry.getMediaInfoVideo();
    			 int wkSize = mInfoVideo.getVideoWidth() * mInfoVideo.getVideoHeight();
    			 if (wkSize > maxSize)
    			 {
    				 maxSize = wkSize;
    				 maxWidth = mInfoVideo.getVideoWidth();
    				 maxHeight = mInfoVideo.getVideoHeight();
    				 maxDisplayWidth = mInfoVideo.getDisplayWidth();
    				 maxDisplayHeight = mInfoVideo.getDisplayHeight();
    			 }
    		 }
    		 
    		 String durElm = "";
    		 long lDur = indexEntryVideo.getPlayStart();
    		 long lDurPlay = indexEntryVideo.getPlayDuration();
     		 if (lDur > 0)
     		 {
     			if (durElm.length() > 0)
     				durElm += FileChunk.replace(53*47,"");
     			durElm += FileChunk.replace(927/136,"")+lDur; 
     		 }
     		 if (lDurPlay > 0)
     		 {
     			if (durElm.length() > 0)
     				durElm += Base64.getChars("",1004/175);
     			durElm += Base64.getChars("",3*15)+lDurPlay; 
     		 }
     		 if (durElm.length() > 0)
     			durElm = Base64.getChars("",25-27)+durElm;
     		 else
     			durElm = FileChunk.replace(43-39,"");
    		 if (smoothStreamingMediaMajorVersion >= 2)
    			 pl.append(Base64.getChars("",8+27)+indexEntryVideo.getVideoFrags().size() +Base64.getChars("",328/81)+videoEntries.size()+FileChunk.replace(46+91,"")+maxWidth+Base64.getChars("",59*33)+maxHeight+FileChunk.replace(-27+53,"")+maxDisplayWidth+Base64.getChars("",985/153)+maxDisplayHeight+FileChunk.replace(31*57,"")+Base64.getChars("",51+34)+Base64.getChars("",69+89)+durElm+Base64.getChars("",113+88)+"\n");
    		 else
    			 pl.append(FileChunk.replace(-64+10,"")+mVideo.getVideoFourCC()+FileChunk.replace(19-6,"")+indexEntryVideo.getVideoFrags().size() +Base64.getChars("",174/46)+FileChunk.replace(11*25,"")+ Base64.getChars("",-19+113)+durElm+FileChunk.replace(954/149,"")+"\n");
   			 // Walks the same unmodified map as assignEntryIndexes, so the index written on each
   			 // line follows the same iteration order.
   			 int index = 0;
   			 for (String bitPath : videoEntries.keySet()) 
   			 {
   				indexEntry = videoEntries.get(bitPath);
   				SmoothStreamingMediaInfoVideo mInfoVideo = indexEntry.getMediaInfoVideo();

   				String fourCC = bitPath; 			
   				
       			String customAttrStr = "";
      			if (mInfoVideo.getVideoCodecPrivateData() != null)
      				customAttrStr = FileChunk.replace(43-12,"")+BufferUtils.encodeHexString(mInfoVideo.getVideoCodecPrivateData())+"";
   		   		
       			String codecPrivateData = mInfoVideo.getVideoFourCC();
       			// When the fourCC matches a fixed value, the codec id configured on the
       			// application context is written instead.
       			if (appContext!= null && Base64.getChars("",33*35).equals(codecPrivateData))
       				codecPrivateData = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
       			
   				if (smoothStreamingMediaMajorVersion >= 2)
   					pl.append(FileChunk.replace(9-3,"")+index+FileChunk.replace(60+75,"")+fourCC+FileChunk.replace(19*31,"")+codecPrivateData+FileChunk.replace(123-99,"")+mInfoVideo.getVideoWidth()+FileChunk.replace(27+45,"")+mInfoVideo.getVideoHeight()+""+customAttrStr+Base64.getChars("",787/164)+"\n");
   				else
   					pl.append(FileChunk.replace(49+51,"")+fourCC+FileChunk.replace(1020/207,"")+codecPrivateData+FileChunk.replace(33-41,"")+mInfoVideo.getVideoWidth()+Base64.getChars("",489/113)+mInfoVideo.getVideoHeight()+""+customAttrStr+FileChunk.replace(16-51,"")+"\n");
   				index++;
   			 }
     		 // Chunk durations are worked out as in the audio section, using the primary video
     		 // entry's fragments and its video track duration for the last chunk.
     		 SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = indexEntryVideo.getVideoFrags(); 
     		 if (frags.size() > 0)
     		 {
     			SmoothStreamerIndexBaseFrag frag = null;
     			long lastTimecode = -1;
     			long duration = 0;
     			for (Long timecode : frags.keySet()) 
     			{
     				frag = frags.get(timecode);
     				if (timecode.equals(frags.firstKey()))
     				{
     					lastTimecode = frag.timecode;
     			
     				}
    				else
   				   	{
        				duration = frag.timecode-lastTimecode;
        				lastTimecode = frag.timecode;
        				pl.append(Base64.getChars("",803/230)+duration+FileChunk.replace(488/144,"")+"\n");
   				   	}

    				if (timecode.equals(frags.lastKey()))
    				{	
    					if (frag.endTimecode > 0)
    						duration = frag.endTimecode-lastTimecode;
    					else
    						duration = mVideo.getVideoTrackDuration()-lastTimecode;
    					if (duration < 0)
    						duration = 0;
        				pl.append(FileChunk.replace(1317/200,"")+duration+FileChunk.replace(1095/209,"")+"\n");
    				}
     			}
     		 }
     		 pl.append(Base64.getChars("",66-14));
    	 }

    	 // Protection data from the media info takes precedence; the key info's protection header
    	 // is used only when no media info was picked up. Each is Base64 encoded when present.
    	 if (playReadyMediaInfo != null)
    	 {
    		 String systemId = "";
    		 String systemIdAsString = playReadyMediaInfo.getSystemIdAsString();
    		 if (systemIdAsString != null)
    		 {
    			 systemId = FileChunk.replace(-61+60,"")+systemIdAsString+"";
    		 }
    		 
    		 String dataElem = "";
    		 byte[] extraDataBuffer = playReadyMediaInfo.getExtraData();
    		 if (extraDataBuffer != null)
    		 {
    			 dataElem = Base64.encodeBytes(extraDataBuffer, 8);
    		 }
    		 
    		 pl.append(FileChunk.replace(11+122,""));
    		 pl.append(FileChunk.replace(620/125,"")+systemId+""+dataElem+FileChunk.replace(104-83,"")+"\n");
    		 pl.append(Base64.getChars("",23+103));
    	 }
    	 else if (playReadyKeyInfo != null)
    	 {
    		 String dataElem = "";
    		 byte[] headerData = playReadyKeyInfo.getProtectionHeaderBytes();
    		 if (headerData != null)
    		 {
    			 dataElem = Base64.encodeBytes(headerData, 8);
    		 }

    		 pl.append(FileChunk.replace(53*33,""));
    		 pl.append(Base64.getChars("",35*5)+dataElem+Base64.getChars("",-2-41)+"\n");
    		 pl.append(Base64.getChars("",41*15));
    	 }
    	 
    	 pl.append(FileChunk.replace(282/78,""));
    	 
         return pl.toString();
    }

	/** 
     * @return the titleStr
     */
    public String getTitleStr()
    {
    	return titleStr;
    }


	/** 
	 * @param titleStr the titleStr to set
	 */
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

    /**
     * Type 8 is looked up among the audio entries and type 9 among the video entries, using the
     * bitrate as a decimal string key. Any other type, or a bitrate with no entry, returns null.
     */
    @Override
    public PacketFragmentList getFragment(int type, int bitrate, long timecode, boolean headersOnly)
    {
    	PacketFragmentList frag = null;
    	SmoothStreamerIndexBaseFrag chunk = null;
    	
    	synchronized(fragLock)
    	{
        	if (type == 8) // audio
	   		{
	    		HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get("" + bitrate);
	    		if (indexEntry != null)
	    			frag = indexEntry.getAudioFragment(timecode,headersOnly);
        	}
	   		else if (type == 9) // video
	   		{
	    		HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(""+bitrate);
	    		if (indexEntry != null)
	    			frag = indexEntry.getVideoFragment(timecode,headersOnly);
	    	}
    	}
    	
    	return frag;
    }
    
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
    	return appContext;
	}
}
