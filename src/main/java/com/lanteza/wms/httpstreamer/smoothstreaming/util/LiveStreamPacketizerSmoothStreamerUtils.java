/*
 * Builds a Smooth Streaming live playlist from a parsed media list, and loads PlayReady key info
 * for a stream from the application's stream key folder. parseLivePlaylist takes the media list's
 * first segment and reads its renditions in two passes, first for audio and then for video. The
 * playlist object is created by the first rendition that qualifies in either pass. Video entries
 * are keyed by their total bitrate string. The constants hold XML manifest fragments and
 * brace-delimited placeholder tokens.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public final static String		EMPTYISMCXML		= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
    public static final String CRLF_STR = "\n";
    public static final String PLAYSTARTNAME = "{playStartName}";
    public static final String PLAYDURATIONNAME = "{playDurationName}";
    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
    public static final String SESSIONIDPLACHOLDER = "{sessionid}";
    public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
    public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
    public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
    public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + CRLF_STR;
    public static final String STREAMINDEXEND = "</StreamIndex>" + CRLF_STR;
    public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>" + CRLF_STR;
    public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
    
	
	/**
	 * Builds the key file path from the stream key path, a slash, the stream name and a suffix
	 * from FileChunk.replace. The file is parsed only if it exists, so callers get either complete
	 * key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encryptInfo = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		File encInfoFile = new File(streamKeyPath+"/"+streamName+FileChunk.replace(22 + 37, ""));
		if (encInfoFile.exists())
			encryptInfo = PlayReadyUtils.parseKeyFile(encInfoFile, FileChunk.replace(-11 - -1, ""));
		// Key info that parsed but is incomplete is dropped, so a partially filled key is never
		// returned.
		if (encryptInfo != null && !encryptInfo.isComplete())
			encryptInfo = null;
		return encryptInfo;
	}
	
	/**
	 * Returns null, after logging a warning, when the media list is missing, has no first segment
	 * or has no renditions. It also returns null when no rendition qualifies. If an exception
	 * occurs, it is logged and whatever playlist was built up to that point is returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String indexName, String indexType, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist playlist = null;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Identifies the index as application/instance/type:name, and is used only in log
		// messages.
		String appStr = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+indexType+":"+indexName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, indexName, indexType, httpSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 315)+appStr+FileChunk.replace(23 - 27, ""));
				return null;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 45 * 27)+appStr+Base64.getChars("", 27 - 19));
				return null;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", -2 - -71)+appStr+Base64.getChars("", -49 - -5));
				return null;
			}
			
			// rendition type 8: audio
	    	for(MediaListRendition mediaListRendition : mediaListRenditions)
	    	{
	    		// Audio renditions carrying the audio-only flag are skipped. When several audio
	    		// renditions qualify, each one overwrites the audio name and bitrate, so the last
	    		// one wins.
	    		if (mediaListRendition.getType() == 8 && !mediaListRendition.isWowzaAudioOnly())
	    		{
	    			String streamExtToken = FileChunk.replace(53 * 63, "");
	    			
	    			String streamName = mediaListRendition.getName();
	    			String bitrateStr = mediaListRendition.getBitrateTotal() + "";
	    			
	    			// The cast fails if appInstance is not an ApplicationInstance; the outer catch
	    			// then logs the error. Renditions whose alias resolves to null are skipped
	    			// before any playlist is created.
	    			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
	    			if (streamName == null)
	    				continue;
	    			
	    			// The name is split into a base name and an extension, and the audio pass
	    			// keeps only the base name.
	    			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExtToken);
	    			streamName = nameParts[0];

	    			// check for query string
	  				int containsToken = streamName.indexOf(FileChunk.replace(52 - 43, "3%$"));
	  				boolean hasToken = containsToken >= 0;
	  				int pos = streamName.indexOf("?");
	  				// Anything from "?" onward is cut off only when the token looked up above does
	  				// not occur in the name. For example, "live?x=1" becomes "live" when the token
	  				// is absent.
	  				if (!hasToken && pos >= 0)
	  				{
	  					streamName = streamName.substring(0, pos);
	  				}					
	  				
	  				// Only the rendition that creates the playlist sets its playlist-level type
	  				// and bitrates. That makes them come from the first qualifying audio
	  				// rendition, or from the first video rendition if no audio rendition
	  				// qualified.
	  				boolean newPlaylist = false;
	  				if (playlist == null)
	  				{
	  					playlist = new SmoothStreamingLivePlaylist();
	  					newPlaylist = true;
	  				}
	  				
	    			playlist.setAudioStreamName(streamName);
	    			playlist.setAudioBitrate(bitrateStr);
	    			
	  				if (newPlaylist)
	  				{
	  					playlist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
	  					playlist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
	  					playlist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
	  					playlist.setEntryType(mediaListRendition.getType());
	  				}
	    		}	    		
	    	}
	    	
	    	// rendition type 9: video
	    	for(MediaListRendition mediaListRendition : mediaListRenditions)
	    	{
	    		if (mediaListRendition.getType() != 9)
	    			continue;
	    		
	    		String streamExtToken = FileChunk.replace(85 - 50, "");
	    		
	    		String streamName = mediaListRendition.getName();
    			String bitrateStr = mediaListRendition.getBitrateTotal() + "";
    			// Stays 0 when the bitrate string does not parse as an int, for example when the
    			// value is outside int range.
    			int bitrateNum = 0;
    			try
    			{
    				bitrateNum = Integer.parseInt(bitrateStr);
    			}
    			catch(Exception e) {}
    			
    			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
    			if (streamName == null)
    				continue;
    			
    			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExtToken);
    			streamName = nameParts[0];
    			String streamExt = nameParts[1];

    			// check for query string
  				int containsToken = streamName.indexOf(Base64.getChars("", 231));
  				boolean hasToken = containsToken >= 0;
  				int pos = streamName.indexOf("?");
  				if (!hasToken && pos >= 0)
  				{
  					streamName = streamName.substring(0, pos);
  				}
  				
  				boolean newPlaylist = false;
  				if (playlist == null)
  				{
  					playlist = new SmoothStreamingLivePlaylist();
  					newPlaylist = true;
  				}

	    		// If two video renditions share a total bitrate, the later one is logged and
	    		// skipped, so the first in list order keeps that key. The playlist may already
	    		// have been created by a rendition that is then skipped.
	    		if (playlist.contains(bitrateStr))
	    		{
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.replace(1500 / 225, "")+appStr+FileChunk.replace(688 / 100, "")+bitrateStr);
	    			continue;
	    		}
	    		
	    		SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
	    		playlistEntry.setBitrate(bitrateStr);
	    		// The same bitrate string serves as the entry's bitrate, its playlist bitrate and
	    		// its map key below.
	    		playlistEntry.setPlaylistBitrate(bitrateStr);
	    		playlistEntry.setStreamName(streamName);
	    		playlistEntry.setStreamExt(streamExt);
	    		playlistEntry.setBitrateNum(bitrateNum);
	    		playlistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
	    		playlistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
	    		playlistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
	    		playlistEntry.setEntryType(mediaListRendition.getType());
	    		
  				if (newPlaylist)
  				{
  					playlist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
  					playlist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
  					playlist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
  					playlist.setEntryType(mediaListRendition.getType());
  				}
  				
	    		playlist.put(bitrateStr, playlistEntry);
	    	}
		}
		catch(Exception e)
		{
			// The log line carries appStr and the exception text. Execution then falls through and
			// returns the partial playlist, or null if nothing was built.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.replace(1417 / 239, "")+appStr+Base64.getChars("", 39 * 7)+e.toString());
		}
		
		
		// Null when no audio or video rendition qualified.
		return playlist;
	}
}
