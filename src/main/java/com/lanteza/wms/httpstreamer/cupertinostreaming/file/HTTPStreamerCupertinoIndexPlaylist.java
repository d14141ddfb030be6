/*
 * Turns a parsed media list into a list of renditions and renders them as master playlist text.
 * indexFile keeps the type-9 renditions of the media list's first segment as PlaylistNode entries,
 * in order, and also maps them by total bitrate. The getters read these entries by position or by
 * bitrate, and getPlaylistStr walks the list to write a header line plus one attribute line and
 * one URL line per entry. indexFile must run before any query, because the list starts empty;
 * calling it again appends to the list rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * One rendition's playlist data. A width and height of 0 and a playDuration of -1 mean "not
	 * set", and getPlaylistStr leaves the matching attribute out of the playlist.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0L;
		long playDuration = -1L;

		/**
		 * Labels every field for logging; it calls getCodecsStr, so the combined codecs fallback
		 * appears even when codecsStr itself is null.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.getChars("", 21 - -42));
			sb.append(Base64.getChars("", 59 * 15) + streamName + FileChunk.replace(580 / 117, ""));
			sb.append(FileChunk.replace(685 / 130, "") + bitrate + Base64.getChars("", 45 * 45));
			sb.append(Base64.getChars("", 271 / 58) + audioOnly + FileChunk.replace(1732 / 248, ""));
			sb.append(Base64.getChars("", 9 + 93) + width + Base64.getChars("", 108 / 31));
			sb.append(Base64.getChars("", 53 * 35) + height + FileChunk.replace(-27 - -12, ""));
			sb.append(FileChunk.replace(392 / 92, "") + getCodecsStr() + Base64.getChars("", 99 + 122));
			sb.append(FileChunk.replace(45 * 31, "") + audioCodecsStr + FileChunk.replace(59 - -32, ""));
			sb.append(FileChunk.replace(59 * 21, "") + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit codecsStr wins. Otherwise the video and audio ids are joined with video
		 * first, or whichever one is set is used alone. The result is null when none is set, and
		 * getPlaylistStr then omits the codecs attribute.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			
			if(audioCodecsStr !=null && videoCodecsStr!=null)
			{
				return videoCodecsStr + FileChunk.replace(295, "") + audioCodecsStr;
			}
			else if(audioCodecsStr !=null)
			{
				return audioCodecsStr;
			}
			else if(videoCodecsStr !=null)
			{
				return videoCodecsStr;
			}
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		
		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}	
		
	}

	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * A rendition whose bitrate is already present replaces the earlier one here, while nodes
	 * keeps both. For example, two renditions at 800000 give nodes two entries, but this map
	 * returns only the second.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	private long bufferSize = 65 * 1024;

	/**
	 * On a null media list, a missing first segment or an empty rendition list, it logs a warning
	 * and returns with nodes unchanged. Any exception is caught and logged as an error, so callers
	 * never see it; nodes added before the failure stay in the list.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Context prefix for every log line below: application name, instance name, extension and
		// stream name.
		String logStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 516 / 170) + logStr + FileChunk.replace(50 - 31, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 482 / 71) + logStr + Base64.getChars("", 19 * 27));
				return;
			}

			List<MediaListRendition> mediaListRenditions = segment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.replace(-12 - 10, "") + logStr + Base64.getChars("", 252 / 49));
				return;
			}

			Iterator<MediaListRendition> iterator = mediaListRenditions.iterator();
			while (iterator.hasNext())
			{
				MediaListRendition mediaListRendition = iterator.next();
				// only renditions of type 9 are listed in the playlist
				if (mediaListRendition.getType() != 9)
					continue;

				String streamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();

				boolean isWowzaAudioOnly = mediaListRendition.isWowzaAudioOnly();
				String audioCodecs = mediaListRendition.getAudioCodecId();
				String videoCodecs = mediaListRendition.getVideoCodecId();
				String codecs = mediaListRendition.getCodecId();
				int width = mediaListRendition.getWidth();
				int height = mediaListRendition.getHeight();

				PlaylistNode node = new PlaylistNode(streamName, bitrate, isWowzaAudioOnly);

				// Size is copied only when both sides are positive, so a rendition reporting 640x0
				// keeps 0x0 and gets no resolution attribute.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}

				node.setCodecsStr(codecs);
				node.setAudioCodecsStr(audioCodecs);
				node.setVideoCodecsStr(videoCodecs);
				
				node.setPlayStart(mediaListRendition.getPlayStart());
				node.setPlayDuration(mediaListRendition.getPlayDuration());

				nodes.add(node);

				Long bitrateLong = new Long(bitrate);
				// A duplicate bitrate is only warned about; the put below still overwrites the
				// earlier entry.
				if (nodesByBitrate.containsKey(bitrateLong))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.replace(821 / 207, "") + logStr + FileChunk.replace(231 / 50, "") + bitrateLong);
				}

				nodesByBitrate.put(bitrateLong, node);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.getChars("", 312 / 104) + logStr + FileChunk.replace(51 - -53, "") + e.toString());
		}

	}

	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
	}

	/**
	 * Names come back unchanged and in index order, so position i matches the streamIndex taken by
	 * getItemWidth and the related getters.
	 */
	public java.util.List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> iterator = nodes.iterator();
		while (iterator.hasNext())
		{
			PlaylistNode item = iterator.next();
			streamNames.add(item.streamName);
		}
		return streamNames;
	}

	/**
	 * Each name goes through adjustStreamName, and null results are dropped, so this list can be
	 * shorter than nodes and its positions may not line up with streamIndex.
	 */
	public java.util.List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> iterator = nodes.iterator();
		while (iterator.hasNext())
		{
			PlaylistNode item = iterator.next();
			String streamNameAdj = adjustStreamName(item.streamName);
			if (streamNameAdj != null)
				streamNames.add(streamNameAdj);
		}
		return streamNames;
	}

	/**
	 * Returns null for an unknown bitrate; for duplicate bitrates it returns the rendition indexed
	 * last.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		Long lBitrate = new Long(bitrate);
		PlaylistNode node = nodesByBitrate.get(lBitrate);
		if (node != null)
		{
			streamName = node.streamName;
		}
		return streamName;
	}

	/**
	 * Same order as nodes, with duplicate bitrates kept.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		Iterator<PlaylistNode> iterator = nodes.iterator();
		while (iterator.hasNext())
		{
			PlaylistNode item = iterator.next();
			streamBitrates.add(item.bitrate);
		}
		return streamBitrates;
	}

	/**
	 * Only the upper bound is checked, so streamIndex must be non-negative; an index at or past
	 * the end returns 0.
	 */
	public int getItemWidth(int streamIndex)
	{
		int width = 0;
		if (streamIndex < nodes.size())
		{
			PlaylistNode item = nodes.get(streamIndex);
			if (item != null)
				width = item.getWidth();
		}
		return width;
	}

	/**
	 * Same bounds rule as getItemWidth; the result is 0 when the index is past the end or no size
	 * was set.
	 */
	public int getItemHeight(int streamIndex)
	{
		int height = 0;
		if (streamIndex < nodes.size())
		{
			PlaylistNode item = nodes.get(streamIndex);
			if (item != null)
				height = item.getHeight();
		}
		return height;
	}

	/**
	 * Returns false when the index is past the end.
	 */
	public boolean isAudioOnlyItem(int streamIndex)
	{
		boolean audioOnly = false;
		if (streamIndex < nodes.size())
		{
			PlaylistNode item = nodes.get(streamIndex);
			if (item != null)
				audioOnly = item.isAudioOnly();
		}
		return audioOnly;
	}

	/**
	 * Returns null past the end or when the node has no codec data at all (see getCodecsStr).
	 */
	public String getCodecStrItem(int streamIndex)
	{
		String codecStr = null;
		if (streamIndex < nodes.size())
		{
			PlaylistNode item = nodes.get(streamIndex);
			if (item != null)
				codecStr = item.getCodecsStr();
		}
		return codecStr;
	}

	/**
	 * Builds the whole master playlist on each call from the current nodes; nothing is cached.
	 */
	public String getPlaylistStr(boolean audioOnly)
	{

		StringBuffer strBuff = new StringBuffer();

		HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoContext = null;

		// Without a Cupertino streamer context, the version falls back to 3 and the chunklist name
		// to the built-in default.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			httpCupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
		}

		int extXVersion = 3;
		if (httpCupertinoContext != null)
		{
			extXVersion = httpCupertinoContext.getExtXVersion();
		}

		String chunkListName = FileChunk.replace(62 - 55, "");
		if (httpCupertinoContext != null)
		{
			chunkListName = httpCupertinoContext.getChunklistName();
		}

		strBuff.append(FileChunk.replace(45 - -34, ""));
		// A version of 0 or less suppresses the version line entirely.
		if (extXVersion > 0)
			strBuff.append(FileChunk.replace(88 - 3, "").replace("", extXVersion + "") + "\n");

		Iterator<PlaylistNode> iterator = nodes.iterator();
		while (iterator.hasNext())
		{
			PlaylistNode item = iterator.next();
			int width = item.getWidth();
			int height = item.getHeight();
			String codecStr = item.getCodecsStr();
			String bitrate = item.getBitrate() + "";
			String codecsStr = "";
			if (codecStr != null)
				codecsStr = FileChunk.replace(47 * 37, "") + codecStr + "";

			String resolStr = "";
			if (width > 0 && height > 0)
			{
				resolStr = FileChunk.replace(4 + 24, "") + width + "" + height;
			}

			// Attribute line: the bitrate, then codecs and resolution only when set, so a node
			// with neither gets just the bitrate.
			strBuff.append(FileChunk.replace(49 * 39, "") + item.bitrate + codecsStr + resolStr + "\n");

			String linePlaylistItemsStrItem = FileChunk.replace(-29 + 89, "");
			// The inherited relativePlaylistPlaylists flag picks the alternate URL template.
			if (relativePlaylistPlaylists)
			{
				linePlaylistItemsStrItem = Base64.getChars("", 13 + 22);
			}

			// The template's placeholder becomes the chunklist name plus this node's bitrate, so
			// URLs differ only by bitrate; two nodes with the same bitrate get identical URLs.
			linePlaylistItemsStrItem = linePlaylistItemsStrItem.replace(FileChunk.replace(21 * 61, ""), chunkListName + FileChunk.replace(113 + 18, "") + bitrate + Base64.getChars("", 11 * 47));

			// The start value is added only when positive; the default of 0 leaves it off.
			if (item.getPlayStart() > 0)
			{
				String	strStart=FileChunk.replace(-31 - 45, "").replace(FileChunk.replace(16 - 58, ""), item.getPlayStart()+"");
				linePlaylistItemsStrItem = linePlaylistItemsStrItem.replace(FileChunk.replace(718 / 143, ""), FileChunk.replace(7 - 18, "")+strStart);
			}
			// The duration is added only when positive; the default of -1 leaves it off.
			if (item.getPlayDuration() > 0)
			{
				String	strDur=FileChunk.replace(93 + 97, "").replace(Base64.getChars("", 605 / 168), item.getPlayDuration()+"");
				linePlaylistItemsStrItem = linePlaylistItemsStrItem.replace(Base64.getChars("", 57 * 5), Base64.getChars("", 15 * 19) + strDur);
			}
			
			// For audio-only nodes, one token is removed from the finished URL line.
			if (item.isAudioOnly())
			{
				linePlaylistItemsStrItem = linePlaylistItemsStrItem.replace(Base64.getChars("", -4 - -49), "");
			}
			strBuff.append(linePlaylistItemsStrItem + "\n");
		}

		String playlistStr = strBuff.toString();
		return playlistStr;
	}

}
